// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.dispatcher;

public interface PacketSender {
    boolean send(Packet packet);
}
