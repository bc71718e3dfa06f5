/*
 * Runs a full-screen purchase dialog that shows an item's price terms, sends a charging SMS
 * through the wireless messaging API when the user confirms, and reports the outcome to a Game
 * listener. configure loads the item and pricing into static fields, picks the destination number
 * and message body from the SMS centre, restores how many messages were already sent for the item,
 * and starts a thread running run. Each frame, run handles the pending key or pointer command in
 * handleInput, calls updateSending while the state is 1, and repaints, and paint draws the text
 * for the current state. Most fields are static, so every instance shares them.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.solravia.midp.lcdui.Display;
import com.solravia.midp.lcdui.Displayable;
import com.solravia.midp.lcdui.Font;
import com.solravia.midp.lcdui.GameCanvas;
import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.storage.RecordFile;

public final class SmsPurchaseScreen extends GameCanvas
  implements Runnable
{
  /**
   * Scratch text for every build*Text method; each one resets it before appending, so it holds
   * only the text built last.
   */
  private static String messageBuffer;
  private static String customSmsCenter;
  private static String extraCode;
  private static String subscriberId;
  private static int screenWidth;
  private static int screenHeight;
  /**
   * Record id in the store holding this item's sent count; configure sets it to itemIndex + 1, so
   * item 0 uses record 1.
   */
  private static int recordKey;
  private static char separator;
  /**
   * Rows are read as an entry whose indexes 1 to 4 are x, y, width and height of a touch area;
   * while it is null the pointer handlers use the fixed corner layout instead.
   */
  private static short[][] hitAreas;
  private static int linesPerPage;
  /**
   * Set by wrapText when the text has more lines than fit, and cleared by paint before each
   * redraw, so it reflects the text wrapped in the last frame.
   */
  private static boolean paginated;
  private static int scrollOffset;
  private static int totalLines;
  private static boolean retrying = false;
  private static boolean firstSend = false;
  private static boolean channelUnavailable = false;
  /**
   * Messages already sent for the current item, including the first message of the two-step flow;
   * kept in the record store and in sentTimesByKey.
   */
  private static int sentCount = 0;

  /**
   * Charge per message; smsCount is price / pricePerSms, so a price of 4 at 2 per message needs 2
   * messages.
   */
  public static int pricePerSms = 2;

  public static int price = 4;

  /**
   * Number of full animation cycles the retrying phase waits before showing the confirm screen.
   */
  public static int retryLimit = 0;
  private static boolean autoSend = false;

  private static String itemName = "";

  private static String itemDesc = "";

  private static int smsCount = 1;
  private static int textColor = 9554873;

  private static int backgroundColor = 0;

  private static Font font = Font.getFont(0, 0, 8);
  private static int fontHeight;
  private static int margin;
  private static boolean hasWarning;
  public static boolean sending;
  public static String serviceNumber;
  public static String providerName;
  public static String serviceName;
  public static String sendToNumber;
  public static String smsBody;
  private static boolean useShortCode;
  private static boolean simulate;
  private static boolean finished;
  private static int offsetX;
  private static int offsetY;
  private static int nextKeyIndex;
  private static int prevKeyIndex;
  private static int leftKeyIndex;
  private static int rightKeyIndex;
  /**
   * 1 after a real or simulated send succeeds; callers reset it to 0 before each attempt.
   */
  private static int sendResult;
  /**
   * Pending input: 100 means none, 1 and 6 scroll back and forward, 1000 is the left action
   * (confirm) and 1001 the right action (cancel).
   */
  private int command;
  private int repeatCount;
  private boolean touchEnabled = false;
  private MIDlet midlet = null;
  private long frameDelay = 50L;
  private String productCode = "";
  private String channelId = "";
  private String orderNo = "";
  private String smsCenter = "";

  private String databaseName = "";
  /**
   * Caches sentCount per recordKey so configure opens the store only the first time an item is
   * shown.
   */
  private Hashtable sentTimesByKey = new Hashtable();
  /**
   * Screen state: 0 details, 1 sending, 2 failure, 3 success, 5 already bought, 6 confirm, 7
   * missing ids.
   */
  private int state = 0;
  private int bottomBarHeight = 20;
  public boolean needsRepaint = false;
  /**
   * tickCounter counts frames up to tickLimit so that a held command is not handled again on every
   * frame straight away.
   */
  public byte tickLimit = 5;
  public byte tickCounter = 0;

  /**
   * Only the length is used: updateSending steps frameIndex from 5 and wraps it after 19, so one
   * cycle is 15 frames, about 750 ms at the 50 ms frame delay.
   */
  private int[] frameSequence = { 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0 };
  private int frameIndex = 5;

  private Game listener;

  /**
   * Width and height go into static fields that every drawing helper and wrapText read, so they
   * must be set before configure starts the thread.
   */
  public SmsPurchaseScreen(MIDlet midlet, Game listener, String productCode, String channelId, String orderNo, String databaseName, int width, int height, boolean simulateSend, boolean touchEnabled)
  {
    this.midlet = midlet;
    this.listener = listener;
    this.productCode = productCode;
    this.channelId = channelId;
    this.orderNo = orderNo;
    this.databaseName = databaseName;
    screenWidth = width;
    screenHeight = height;
    simulate = simulateSend;
    this.touchEnabled = touchEnabled;
    setFullScreenMode(true);
  }

  /**
   * Text wider than maxWidth is split by wrapText, which also sets paginated, totalLines and
   * linesPerPage, so those are read only after the call; then one page from scrollOffset, or every
   * line, is drawn, each centred in maxWidth plus margin. Text that fits is drawn as one centred
   * line. Returns the line count.
   */
  private static int drawWrappedText(Graphics graphics, String text, int left, int top, int anchor, int color, int maxWidth, char lineSeparator, Font textFont)
  {
    int i = 0;
    if (textFont.stringWidth(text) > maxWidth)
    {
      String[] lines = wrapText(text, textFont, maxWidth, lineSeparator);
      if (lines.length > 0)
      {
        i = lines.length;
        // Fewer than five lines are placed as if five were drawn, centred above a 40-pixel bottom
        // band; with screenHeight 320 and fontHeight 16, top is (320 - 80 - 40) >> 1 = 100.
        if (i < 5) {
          top = screenHeight - fontHeight * 5 - 40 >> 1;
        }
        graphics.setColor(color);
        for (int j = 0; j < (paginated ? linesPerPage : totalLines); j++)
        {
          int k;
          if (paginated) {
            k = maxWidth - textFont.stringWidth(lines[(scrollOffset + j)]) >> 1;
          } else {
            k = maxWidth - textFont.stringWidth(lines[j]) >> 1;
          }
          graphics.drawString(lines[(j + scrollOffset)], k + margin, textFont.getHeight() * j + top, anchor);
        }
      }
    }
    else
    {
      graphics.setColor(color);
      i = 1;
      int j = maxWidth - textFont.stringWidth(text) >> 1;
      // Centres one line in the area above the 40-pixel band: (320 - 16 - 40) >> 1 = 132 for a
      // 320-pixel screen.
      int k = screenHeight - fontHeight - 40 >> 1;
      graphics.drawString(text, j + margin, k, anchor);
    }
    return i;
  }

  private void loadSmsCenter()
  {
    // The override applies only in short-code mode and only when non-empty; otherwise the device's
    // smsc system property is read, which may be null, and buildSmsTexts treats null like empty.
    if ((!useShortCode) || (customSmsCenter == null) || (customSmsCenter.equals(""))) {
      smsCenter = System.getProperty("wireless.messaging.sms.smsc");
    } else {
      smsCenter = customSmsCenter;
    }
    buildSmsTexts();
  }

  private void showDisplay(Displayable displayable)
  {
    Display.getInstance(midlet).showDisplayable(displayable);
  }

  /**
   * Draws up and down arrows near the right edge and a track starting at y 40, with a thumb one
   * track-height / steps tall. The bottom limit rounds (screenHeight - 64) down to a multiple of
   * steps: for height 320 and 3 steps it is 255, the track is 208 high and the thumb 69, so
   * position 1 puts the thumb at y 111.
   */
  private static void drawScrollbar(Graphics graphics, int position, int steps, int color)
  {
    int i = screenWidth - 16;
    int j = (screenHeight - 64) / steps * steps;
    graphics.setColor(color);
    graphics.fillTriangle(i, 20, i - 10, 35, i + 10, 35);
    graphics.fillTriangle(i + 10, j, i - 10, j, i, j + 15);
    graphics.drawRect(i - 4, 40, 9, j + 3 - 50);
    graphics.fillRect(i - 2, 42 + (j + 3 - 50) / steps * position, 6, (j + 3 - 50) / steps);
  }

  /**
   * Scans the text with a separator appended so the last line is always flushed. A separator ends
   * the line before it and the next line starts after it; when the text from the line start
   * through the current character grows wider than maxWidth, the line ends just before that
   * character, which starts the next line. Any exception keeps the lines gathered so far.
   */
  private static String[] wrapText(String text, Font textFont, int maxWidth, char lineSeparator)
  {
    Vector lines = new Vector();
    try
    {
      String source = text + lineSeparator;
      int j = 0;
      int k = 0;
      for (int m = 0; m < source.length(); m++)
      {
        char c = source.charAt(m);
        int i = c == lineSeparator ? 1 : 0;
        if (((c == ' ') || (c == ',')) && (isAscii(c))) {
          k = m;
        } else if ((i != 0) || (!isAscii(c))) {
          k = m;
        }
        int n;
        if (textFont.stringWidth(source.substring(j, m + 1)) > maxWidth) {
          n = 1;
        } else {
          n = 0;
        }
        if ((n != 0) || (i != 0)) {
          if (n != 0) {
            k = m;
          }
          lines.addElement(source.substring(j, k));
          j = i != 0 ? k + 1 : k;
        }
      }
    }
    catch (Exception e)
    {
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    // Side effect used by drawWrappedText and handleInput: with screenHeight 320 and fontHeight 16
    // a page holds (320 - 30) / 16 = 18 lines.
    linesPerPage = (screenHeight - 30) / fontHeight;
    totalLines = lines.size();
    if (totalLines > linesPerPage) {
      paginated = true;
    }
    return result;
  }

  /**
   * Chooses destination and body from the SMS centre. An empty or unrecognised centre uses a
   * price-coded body built from the channel, order, product, extra code and subscriber id, sets
   * pricePerSms to the whole price and turns on firstSend, so a first message precedes a confirmed
   * charge message. Two recognised centre substrings use fixed bodies at 2 per message and leave
   * firstSend unchanged. A price other than 2, 4, 6 or 8 leaves number and body as they were.
   */
  private void buildSmsTexts()
  {
    if ((("".equals(smsCenter)) || (smsCenter == null)))
    {
      if (price == 4)
      {
        if (useShortCode) {
          sendToNumber = "10086";
        } else {
          sendToNumber = "1065800000000001";
        }
        smsBody = "040#" + channelId + " " + orderNo + " " + productCode + " " + extraCode + " " + subscriberId;
      }
      else if (price == 2)
      {
        if (useShortCode) {
          sendToNumber = "10086";
        } else {
          sendToNumber = "1065800000000001";
        }
        smsBody = "020#" + channelId + " " + orderNo + " " + productCode + " " + extraCode + " " + subscriberId;
      }
      else if (price == 6)
      {
        if (useShortCode) {
          sendToNumber = "10086";
        } else {
          sendToNumber = "1065800000000001";
        }
        smsBody = "060#" + channelId + " " + orderNo + " " + productCode + " " + extraCode + " " + subscriberId;
        System.out.println("6元");
      }
      else if (price == 8)
      {
        if (useShortCode) {
          sendToNumber = "10086";
        } else {
          sendToNumber = "1065800000000001";
        }
        System.out.println("8元");
        smsBody = "080#" + channelId + " " + orderNo + " " + productCode + " " + extraCode + " " + subscriberId;
      }
      providerName = "";
      serviceName = "";
      serviceNumber = "010-00000003-000";
      pricePerSms = price;
      firstSend = true;
      hasWarning = true;
    }
    else if (smsCenter.indexOf("13010") >= 0)
    {
      if (useShortCode) {
        sendToNumber = "10086";
      } else {
        sendToNumber = "10660000";
      }
      smsBody = "2#Q";
      providerName = "示例服务商甲";
      serviceName = "心灵魔镜业务";

      serviceNumber = "4000000001";

      pricePerSms = 2;
    }
    else if (smsCenter.indexOf("1380010") >= 0)
    {
      if (useShortCode) {
        sendToNumber = "10086";
      } else {
        sendToNumber = "106600000";
      }
      smsBody = ("M08 " + channelId + " " + orderNo + " " + productCode);

      providerName = "示例服务商乙";
      serviceName = "开心乐园 业务";

      serviceNumber = "010-00000002";

      pricePerSms = 2;
    }
    else
    {
      if (price == 4)
      {
        if (useShortCode) {
          sendToNumber = "10086";
        } else {
          sendToNumber = "1065800000000001";
        }
        smsBody = ("040#" + channelId + " " + orderNo + " " + productCode + " " + extraCode + " " + subscriberId);
      }
      else if (price == 2)
      {
        if (useShortCode) {
          sendToNumber = "10086";
        } else {
          sendToNumber = "1065800000000001";
        }
        smsBody = ("020#" + channelId + " " + orderNo + " " + productCode + " " + extraCode + " " + subscriberId);
      }
      else if (price == 6)
      {
        if (useShortCode) {
          sendToNumber = "10086";
        } else {
          sendToNumber = "1065800000000001";
        }
        smsBody = ("060#" + channelId + " " + orderNo + " " + productCode + " " + extraCode + " " + subscriberId);
        System.out.println("6元");
      }
      else if (price == 8)
      {
        if (useShortCode) {
          sendToNumber = "10086";
        } else {
          sendToNumber = "1065800000000001";
        }
        System.out.println("8元");
        smsBody = ("080#" + channelId + " " + orderNo + " " + productCode + " " + extraCode + " " + subscriberId);
      }

      providerName = "";
      serviceName = "";
      serviceNumber = "010-00000003-000";
      pricePerSms = price;
      firstSend = true;
      hasWarning = true;
    }
  }

  private static boolean isAscii(char ch)
  {
    // True for chars 0 to 254, so wrapText treats any char above that as a place where a line may
    // break.
    return (short)ch < 255;
  }

  private static boolean inRect(int x, int y, int rectX, int rectY, int rectW, int rectH)
  {
    // Edges count as inside: a point exactly at rectX + rectW still matches.
    return (x - rectX >= 0) && (x - rectX <= rectW) && (y - rectY >= 0) && (y - rectY <= rectH);
  }

  private static String buildConfirmText()
  {
    messageBuffer = "";
    messageBuffer += separator;
    messageBuffer += "再次点击下一步即同意向" + sendToNumber + "发送短信以完成支付【" + itemName + "】,【" + price + "】元 " + 
      "客服4000000004";
    return messageBuffer;
  }

  /**
   * In simulate mode it reports success without opening a connection. Otherwise a failure is only
   * printed, leaving sendResult at the 0 the caller set, and the connection is closed in finally
   * whether or not the send worked.
   */
  private static synchronized boolean sendSms(String body)
  {
    if (simulate) {
      sendResult = 1;
    } else {
      String address = "sms://" + sendToNumber;
      Connection connection = null;
      try
      {
        MessageConnection messageConnection = (MessageConnection)Connector.open(address);
        connection = messageConnection;

        TextMessage message = (TextMessage)messageConnection.newMessage("text");
        System.out.println("address = " + address);
        message.setAddress(address);
        System.out.println("content = " + body);
        message.setPayloadText(body);
        messageConnection.send(message);

        sendResult = 1;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        if (connection != null) {
          try {
            connection.close();
          }
          catch (Exception closeException) {
          }
        }
      }
    }
    return sendResult == 1;
  }

  private static String buildDetailText()
  {
    // Message count, next message number and total charge; integer division drops any remainder,
    // so price 5 at 2 per message gives 2 messages and a total of 4.
    int i = price / pricePerSms;
    int j = sentCount + 1;
    int k = pricePerSms * i;
    messageBuffer = "";

    messageBuffer = (messageBuffer + buildItemText());
    if (firstSend)
    {
      messageBuffer = (messageBuffer + separator + "尊敬的用户，点击下一步即同意向," + sendToNumber + 
        "发送短信以确认购买,【" + itemName + 
        "】,费用为【" + price + 
        "】元," + 
        "客服【" + 
        serviceNumber + "】");
    }
    else
    {
      if (i > 1) {
        messageBuffer = (messageBuffer + "共需" + k + "元，" + pricePerSms + "元/条(不含通信费)，" + "需发送" + i + "条扣费短信。请点击点播第" + j + "条。" + separator);
      }
      else {
        messageBuffer = (messageBuffer + "共需" + k + "元，" + pricePerSms + "元/条(不含通信费)，" + "需发送" + i + "条扣费短信。 " + separator);
      }

      messageBuffer = (messageBuffer + "您将选择使用由" + providerName + "提供的" + serviceName + "，信息费" + pricePerSms + "元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：" + serviceNumber);
    }
    return messageBuffer;
  }

  private static String buildSuccessText()
  {
    messageBuffer = "";
    // channelUnavailable is set once the retry wait has run out, so success and failure then show
    // the longer payment-account text.
    if (channelUnavailable) {
      messageBuffer = (messageBuffer + "感谢您使用通讯帐户支付服务,购买【" + itemName + "】,费用【" + price + "】元." + "客服010-00000003-000");
    }
    else {
      messageBuffer += "操作成功,请注意存档";
    }
    return messageBuffer;
  }

  private static String buildFailText()
  {
    messageBuffer = "";
    if (channelUnavailable) {
      messageBuffer = (messageBuffer + "用户您好!此手机号暂时无法完成通讯帐户支付,请稍后再试或使用其他支付方式购买,感谢您的支持,详情请咨询4000000004");
    }
    else {
      messageBuffer += "操作失败";
    }
    return messageBuffer;
  }

  private static String buildItemText()
  {
    messageBuffer = "";
    messageBuffer += separator;
    messageBuffer += itemName;
    messageBuffer += separator;
    messageBuffer += itemDesc;
    messageBuffer += separator;
    return messageBuffer;
  }

  /**
   * While retrying it only advances the animation, counting one repeat per wrap, and after
   * retryLimit repeats switches to the confirm state. Otherwise it sends smsBody once per call: a
   * successful first message starts the retry wait with limit 5 and changes the destination, and a
   * successful charge message notifies the listener with 1 when all messages are sent or 2 when
   * more remain, then shows success. Any failure shows state 2.
   */
  private void updateSending()
  {
    if (retrying)
    {
      frameIndex += 1;
      if (frameIndex > frameSequence.length - 1) {
        frameIndex = 5; this.repeatCount += 1;
      }
      if (repeatCount >= retryLimit)
      {
        state = 6;
        retrying = false;
        channelUnavailable = true;
        repeatCount = 0;
      }
    }
    else
    {
      frameIndex += 1;
      if (frameIndex > frameSequence.length - 1) {
        frameIndex = 5;
      }
      sendResult = 0;
      if (sendSms(smsBody))
      {
        if (sendResult == 1)
        {
          if (firstSend)
          {
            state = 1;
            retrying = true;
            retryLimit = 5;
            firstSend = false;

            if (useShortCode)
              sendToNumber = "10086";
            else {
              sendToNumber = "1065800000000002";
            }
            // Counts the first message too, which is why configure treats a stored count of 1 with
            // firstSend as the first message already done.
            recordSent();
          } else {
            recordSent();
            System.out.println("成功通知游戏");
            if (sentCount >= smsCount) {
              if (!autoSend) {
                // Resets the stored count once the purchase completes, unless autoSend is on, in
                // which case the full count keeps the item marked as bought.
                clearRecord();
              }
              listener.onPurchaseResult(1);
            } else {
              listener.onPurchaseResult(2);
            }
            state = 3;
          }
        } else {
          state = 2;
        }
      } else
        state = 2;
    }
  }

  private void resetTouch()
  {
    command = 100;
    tickCounter = 0;
  }

  /**
   * A command is handled, then tickCounter becomes 1 and the next four frames skip it while it
   * counts to tickLimit 5; after that it is handled on every frame until cleared. 1000 and 1001
   * are cleared right after handling, and once keyReleased has set needsRepaint any command is
   * cleared after one handling.
   */
  private void handleInput()
  {
    if (command != 100)
      if (tickCounter > 0 && tickCounter < this.tickLimit) {
        tickCounter = (byte)(tickCounter + 1);
      }
      else
      {
        if (paginated) {
          if (command == 1) {
            scrollOffset = (scrollOffset > 0 ? scrollOffset - 1 : 0);
          } else if (command == 6) {
            // Forward scroll stops at totalLines - linesPerPage so the last page is always full:
            // 25 lines at 18 per page stop at offset 7.
            scrollOffset = (scrollOffset < totalLines - linesPerPage ? scrollOffset + 1 : totalLines - linesPerPage);
          } else if ((command == 1000) || (command == 1001)) {
            scrollOffset = 0;
          }
        }
        switch (state)
        {
        case 0:
          channelUnavailable = false;
          if (command == 1000)
          {
            state = 1;
          }
          else if (command == 1001)
          {
            listener.onPurchaseResult(0);
            // The cast requires the listener to be a Displayable; control returns to it and
            // finished ends the run loop.
            showDisplay((Displayable) listener);
            finished = true;
          }
          break;
        case 5:
          if (command == 1001)
          {
            listener.onPurchaseResult(0);
            showDisplay((Displayable) listener);
            finished = true;
          }
          break;
        case 3:
          if (command == 1000) {
            if (sentCount >= smsCount)
            {
              showDisplay((Displayable) listener);
              finished = true;
            }
            else
            {
              // More messages remain, so the details screen shows again and confirming sends the
              // next one.
              state = 0;
            }
          }
          break;
        case 2:
          if (command == 1000)
          {
            sendResult = 0;
            state = 1;
          }
          else if (command == 1001)
          {
            listener.onPurchaseResult(0);
            showDisplay((Displayable) listener);
            finished = true;
          }
          break;
        case 6:
          if (command == 1000)
          {
            // firstSend is already false here, so entering the sending state sends the charge
            // message to the changed destination.
            state = 1;
          }
          else if (command == 1001)
          {
            listener.onPurchaseResult(0);
            showDisplay((Displayable) listener);
            finished = true;
          }
        }

        if ((command == 1000) || (command == 1001)) {
          resetTouch();
        }
        if ((command != 100) && (tickCounter == 0)) {
          tickCounter = 1;
        }
        if (needsRepaint) {
          command = 100;
          tickCounter = 0;
        }
      }
  }

  /**
   * Writes the incremented count as one byte at recordKey only when the store already has that
   * many records; the cache is updated either way, so within this session the count holds even if
   * the write is skipped.
   */
  private void recordSent()
  {
    sentCount += 1;
    RecordFile store = null;
    try {
      store = RecordFile.open(databaseName, true);
      System.out.println(store.getRecordCount());
      System.out.println(recordKey);
      if (store.getRecordCount() >= recordKey)
        store.setRecord(recordKey, new byte[] { (byte)sentCount }, 0, 1);
      else {
        System.out.println("sendOK db error");
      }

      sentTimesByKey.put(new Integer(recordKey), new Integer(sentCount));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (store != null) {
        try {
          store.close();
        }
        catch (Exception closeException) {
          closeException.printStackTrace();
        }
      }
    }
  }

  private void clearRecord()
  {
    RecordFile store = null;
    try {
      store = RecordFile.open(databaseName, true);

      if (store.getRecordCount() >= recordKey)
        store.setRecord(recordKey, new byte[1], 0, 1);
      else {
        System.out.println("deleteConsumeData db error");
      }
      sentTimesByKey.put(new Integer(recordKey), new Integer(0));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (store != null) {
        try {
          store.close();
        }
        catch (Exception closeException) {
          closeException.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns the first byte of the record. When the store is shorter, it adds one-byte empty
   * records until getNextRecordID passes recordId and returns 0 from that empty array.
   */
  private byte readRecord(int recordId)
  {
    System.out.println("dbRecord" + recordId);
    byte[] data = null;
    RecordFile store = null;
    try {
      store = RecordFile.open(databaseName, true);
      if (store.getRecordCount() >= recordId) {
        data = store.getRecord(recordId);
      } else {
        // pad the store with empty records until the requested id exists
        data = new byte[1];
        while (store.getNextRecordID() <= recordId) {
          store.addRecord(data, 0, data.length);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (store != null) {
        try {
          store.close();
        }
        catch (Exception closeException) {
          closeException.printStackTrace();
        }
      }
    }
    return data[0];
  }

  /**
   * Empty or null extra code or subscriber id skips SMS setup and shows the warning state.
   * Otherwise loadSmsCenter must run before smsCount is computed, because it sets pricePerSms; the
   * count then comes from the cache or the store. Each call starts a new thread running run.
   */
  public final void configure(boolean autoSendEnabled, int itemIndex, String name, String description, int itemPrice, int color, int bgColor, char lineSeparator, String extra, String subscriber, boolean shortCode, String smsCenterOverride)
  {
    autoSend = autoSendEnabled;
    itemName = name;
    itemDesc = description;
    price = itemPrice;
    textColor = color;
    backgroundColor = bgColor;
    separator = lineSeparator;

    recordKey = (itemIndex + 1);

    useShortCode = shortCode;
    customSmsCenter = smsCenterOverride;
    extraCode = extra;
    subscriberId = subscriber;

    if (("".equals(extraCode)) || (extraCode == null) || ("".equals(subscriberId)) || (subscriberId == null))
    {
      finished = false;
      state = 7;
    } else {
      loadSmsCenter();
      if (sentTimesByKey.containsKey(new Integer(recordKey))) {
        sentCount = ((Integer)sentTimesByKey.get(new Integer(recordKey))).intValue();
      } else {
        sentCount = readRecord(recordKey);
        sentTimesByKey.put(new Integer(recordKey), new Integer(sentCount));
      }
      System.out.println(sentCount + "sentTimes");
      smsCount = (price / pricePerSms);
      if (firstSend) {
        sending = true;
      }
      // A count of 1 with firstSend means the first message went out earlier, so the screen goes
      // straight to the confirm state with the charge destination and the longer texts.
      if ((firstSend) && (sentCount == 1))
      {
        if (useShortCode)
          sendToNumber = "10086";
        else {
          sendToNumber = "1065800000000002";
        }
        state = 6;
        firstSend = false;
        retrying = false;
        channelUnavailable = true;
        repeatCount = 0;
      } else {
        state = 0;
      }
      finished = false;
      // With autoSend the stored count is never cleared, so a completed item opens on the
      // already-bought screen.
      if ((autoSend) && (sentCount >= smsCount))
        state = 5;
    }
    resetTouch();
    new Thread(this).start();
  }

  @Override
  public final void paint(Graphics graphics)
  {
    // offsetX and offsetY start at -1, which leaves drawing untranslated.
    if ((offsetX != -1) && (offsetY != -1)) {
      graphics.translate(offsetX, offsetY);
    }
    graphics.setFont(font);
    graphics.setColor(backgroundColor);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // Uses pagination from the previous frame's wrap and clears it; drawWrappedText below sets it
    // again if the text still overflows.
    if (paginated) {
      paginated = false;
      drawScrollbar(graphics, scrollOffset, totalLines - linesPerPage + 1, 9554873);
    }
    switch (state)
    {
    case 0:
      drawWrappedText(graphics, buildDetailText(), margin, 0, 0, textColor, screenWidth - margin * 2, separator, font);
      if (hasWarning)
      {
        // Left and right action labels go at the bottom corners, matching the corner touch areas
        // and the 1000 and 1001 commands.
        graphics.drawString("是", 1, screenHeight - 1, 36);

        graphics.drawString("否", screenWidth - 1, screenHeight - 1, 40);
      }
      else
      {
        graphics.drawString("点播", 1, screenHeight - 1, 36);

        graphics.drawString("返回", screenWidth - 1, screenHeight - 1, 40);
      }
      break;
    case 2:
      drawWrappedText(graphics, buildFailText(), margin, 0, 0, textColor, screenWidth - margin * 2, separator, font);
      if (hasWarning)
      {
        graphics.drawString("继续", 1, screenHeight - 1, 36);
      }
      else
      {
        graphics.drawString("重试", 1, screenHeight - 1, 36);
      }
      graphics.drawString("退出", screenWidth - 1, screenHeight - 1, 40);
      break;
    case 3:
      drawWrappedText(graphics, buildSuccessText(), margin, 0, 0, textColor, screenWidth - margin * 2, separator, font);

      graphics.drawString("继续", 1, screenHeight - 1, 36);
      break;
    case 6:
      // Clearing sending makes the later sending state show the short progress text instead of the
      // free-message notice.
      sending = false;
      drawWrappedText(graphics, buildConfirmText(), margin, 0, 0, textColor, screenWidth - margin * 2, separator, font);
      graphics.drawString("是", 1, screenHeight - 1, 36);

      graphics.drawString("否", screenWidth - 1, screenHeight - 1, 40);
      break;
    case 1:
      if (sending)
      {
        // This text uses '&' as its own line separator, independent of the configured one.
        drawWrappedText(graphics, "&正在发送申请订购短信&(本条免费，不含通信费),请稍等...&如有收到外部短信，请勿退出回复。", margin, 0, 0, textColor, screenWidth - margin * 2, '&', font);
      }
      else
      {
        graphics.setColor(textColor);
        graphics.drawString("发送中...", screenWidth >> 1, (screenHeight >> 1) - 35, 17);
        graphics.drawString("请勿退出游戏", screenWidth >> 1, screenHeight >> 1, 17);
      }break;
    case 5:
      graphics.setColor(textColor);
      graphics.drawString("己购买", screenWidth >> 1, screenHeight - bottomBarHeight - 4 >> 1, 33);
      graphics.drawString("返回", screenWidth - 1, screenHeight - 1, 40);
      break;
    case 7:
      graphics.setColor(textColor);
      graphics.drawString("警告:道具ID或者机型ID为空", screenWidth >> 1, screenHeight - bottomBarHeight - 4 >> 1, 33);
    }
  }

  @Override
  public final void pointerPressed(int x, int y)
  {
    // With touchEnabled a press only sets needsRepaint and the command is mapped on release;
    // otherwise it is mapped here on press.
    if (touchEnabled) {
      keyReleased(0);
    } else if (hitAreas == null)
    {
      // Corner areas are screenHeight / 8 in portrait and screenWidth / 4 in landscape: on 240 by
      // 320 a touch at y 280 or more and x 40 or less gives 1000.
      int i = screenHeight > screenWidth ? screenHeight / 8 : screenWidth / 4;
      if ((x > 210) && (x < 235)) {
        if ((y > 250) && (y < 270)) {
          command = 6;
        } else if ((y > 13) && (y < 33)) {
          command = 1;
        }
      }
      if (y >= screenHeight - i)
        if (x <= i) {
          command = 1000;
        } else if (x > screenWidth - i) {
          command = 1001;
        }
    } else {
      if ((nextKeyIndex > -1) && (inRect(x, y, hitAreas[nextKeyIndex][1], hitAreas[nextKeyIndex][2], hitAreas[nextKeyIndex][3], hitAreas[nextKeyIndex][4])))
        command = 6;
      else if ((prevKeyIndex > -1) && (inRect(x, y, hitAreas[prevKeyIndex][1], hitAreas[prevKeyIndex][2], hitAreas[prevKeyIndex][3], hitAreas[prevKeyIndex][4])))
        command = 1;
      else if ((leftKeyIndex > -1) && (inRect(x, y, hitAreas[leftKeyIndex][1], hitAreas[leftKeyIndex][2], hitAreas[leftKeyIndex][3], hitAreas[leftKeyIndex][4])))
        command = 1000;
      else if ((rightKeyIndex > -1) && (inRect(x, y, hitAreas[rightKeyIndex][1], hitAreas[rightKeyIndex][2], hitAreas[rightKeyIndex][3], hitAreas[rightKeyIndex][4]))) {
        command = 1001;
      }
    }
  }

  @Override
  public final void pointerReleased(int x, int y)
  {
    if (touchEnabled)
      if (hitAreas == null)
      {
        int i = screenHeight > screenWidth ? screenHeight / 8 : screenWidth / 4;
        if ((x > 210) && (x < 235)) {
          if ((y > 250) && (y < 270)) {
            command = 6;
          } else if ((y > 13) && (y < 33)) {
            command = 1;
          }
        }
        if (y >= screenHeight - i)
          if (x <= i) {
            command = 1000;
          } else if (x > screenWidth - i)
            command = 1001;
      }
      else
      {
        if ((nextKeyIndex > -1) && (inRect(x, y, hitAreas[nextKeyIndex][1], hitAreas[nextKeyIndex][2], hitAreas[nextKeyIndex][3], hitAreas[nextKeyIndex][4])))
          command = 6;
        else if ((prevKeyIndex > -1) && (inRect(x, y, hitAreas[prevKeyIndex][1], hitAreas[prevKeyIndex][2], hitAreas[prevKeyIndex][3], hitAreas[prevKeyIndex][4])))
          command = 1;
        else if ((leftKeyIndex > -1) && (inRect(x, y, hitAreas[leftKeyIndex][1], hitAreas[leftKeyIndex][2], hitAreas[leftKeyIndex][3], hitAreas[leftKeyIndex][4])))
          command = 1000;
        else if ((rightKeyIndex > -1) && (inRect(x, y, hitAreas[rightKeyIndex][1], hitAreas[rightKeyIndex][2], hitAreas[rightKeyIndex][3], hitAreas[rightKeyIndex][4])))
          command = 1001;
      }
    else
      keyReleased(0);
  }

  @Override
  public final void keyPressed(int keyCode)
  {
    try
    {
      // The game action is kept when it is 1, 2, 5 or 6; otherwise the absolute key code, cast to
      // byte, is mapped to a command, and any unmapped value stays and is handled as no known
      // command.
      command = (byte)getGameAction(keyCode);
    } catch (Exception e) { command = keyCode; }
    switch (command)
    {
    case 1:
    case 2:
    case 5:
    case 6:
      break;
    default:
      command = (byte)Math.abs(keyCode);
      switch (command)
      {
      case 6:
      case 21:
        command = 1000;
        break;
      case 7:
      case 22:
        command = 1001;
        break;
      case 50:
        command = 1;
        break;
      case 56:
        command = 6;
      }

    }
  }

  @Override
  public final void keyReleased(int keyCode)
  {
    // Only sets needsRepaint; after that handleInput clears each command once it has been handled.
    needsRepaint = true;
  }

  @Override
  public final synchronized void run()
  {
    try {
      while (!finished) {
        long startTime = System.currentTimeMillis();

        handleInput();

        if (state == 1) {
          updateSending();
        }
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - startTime;
        // Pads each frame to frameDelay: a frame taking 20 ms sleeps 30 ms.
        if (elapsed < frameDelay) {
          Thread.sleep(frameDelay - elapsed);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  static
  {
    font.charWidth('爱');
    fontHeight = font.getHeight();
    // A margin of 30 leaves screenWidth - 60 pixels for wrapped text.
    margin = 30;

    hasWarning = false;

    sending = false;

    useShortCode = false;

    simulate = false;

    finished = false;

    offsetX = -1;
    offsetY = -1;

    // -1 disables each hit area, so the pointer handlers ignore hitAreas entries until these are
    // set.
    nextKeyIndex = -1;
    prevKeyIndex = -1;
    leftKeyIndex = -1;
    rightKeyIndex = -1;

    sendResult = 0;
  }
}
