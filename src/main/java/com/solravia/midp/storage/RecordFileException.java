/*
 * Checked exception holding only a message; RecordFile throws it for its failures.
 */
package com.solravia.midp.storage;

/** 记录存储的错误：不存在、未打开、记录号无效或读写失败。 */
public class RecordFileException extends Exception {
    public RecordFileException(String message) {
        super(message);
    }
}
