package com.torvevio.sharohkhan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// Tells whether the device is on a network
public final class ConnectivityChecker
{
    private ConnectivityChecker() {}

    // Is a network interface other than loopback up?
    public static boolean isConnected()
    {
        try
        {
            // May return null when the device has no interfaces, hence the null check below.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();

                // Any interface that is up and not loopback counts, whether or not it reaches the
                // internet.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException e)
        {
            // no interface could be read
        }

        return false;
    }
}
