/* Stand-in for the SMS network: the emulator opens "sms://" through the class of this name, and the
 * one in microemu-jsr-120 opens nothing. This one, ahead of it on the class path, sends a text
 * message by printing "sms to NUMBER: TEXT" and appending that line to the outbox file,
 * ${user.home}/sms-outbox.txt (see README.md). It refuses a number that is not digits with an
 * optional leading '+'. */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * The type is ignored: even binary requests get a text message.
     */
    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.address = address;
        return message;
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress().substring("sms://".length());
        if (!number.matches("\\+?[0-9]+"))
            throw new IOException("invalid number: " + number);
        String line = "sms to " + number + ": " + ((TextMessage) message).getPayloadText();
        System.out.println(line);
        try (FileWriter out = new FileWriter(new File(System.getProperty("user.home"), "sms-outbox.txt"), true)) {
            out.write(line + "\n");
        }
    }

    /**
     * Always 1, whatever the text length, unlike WMA, which counts the segments needed.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
