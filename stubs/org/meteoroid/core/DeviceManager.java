package org.meteoroid.core;

import org.meteoroid.plugin.device.MIDPDevice;

/**
 * Stand-in for the MIDP runtime's device registry (org.meteoroid.core, outside code that can't be
 * had): the one device the app runs on, set by the launcher Activity.
 */
public final class DeviceManager {
    public static MIDPDevice device;
}
