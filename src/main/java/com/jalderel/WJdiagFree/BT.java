/*
 * Runs a Bluetooth serial link to an OBD adapter and a background reader for its replies. The
 * constructor starts run, which polls the input stream byte by byte and splits the text into lines
 * at CR, LF, NUL or the '>' prompt. Each line is queued in a 256-slot ring that callers read with
 * hasPendingLine and nextLine, and up to 16 reply lines are recorded with OK and error markers
 * until the prompt arrives. connect opens the RFCOMM socket and sets bt_connected, which lets run
 * read and sendCommand write; disconnect and resetAndDisconnect close the streams and socket. Most
 * of this state is static, so all BT instances share it.
 */
package com.jalderel.WJdiagFree;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;

public class BT extends Thread {
    private MessageSender mListener = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    private BluetoothSocket socket = null;
    /**
     * Volatile because the reader thread and callers on other threads both read and change it.
     */
    private static volatile boolean bt_connected = false;
    /**
     * Only disconnect sets this to false, which ends the run loop and so the reader thread.
     */
    private static volatile boolean reader_running = true;
    /**
     * Raw byte ring: run stores every received byte here, with buf_head wrapping at 1024 through &
     * 0x3ff, so only the first 1024 slots are used.
     */
    private static byte[] rx_buff = new byte[1100];
    private static int buf_head = 0, buf_tail = 0;
    /**
     * Line ring: run writes at ret_head and nextLine reads at ret_tail, both wrapping at 256
     * through & 0xff. Equal indices mean the ring is empty, so if 256 lines pile up unread, the
     * head catches the tail and the queue reads as empty.
     */
    private static String[] return_strings = new String[260];
    private static int ret_head = 0, ret_tail = 0;
    /**
     * Holds the current partial line until a terminator byte arrives.
     */
    private static StringBuilder lineBuffer = new StringBuilder();
    /**
     * Lines of the current reply captured by run, counted by responseCount and reset by
     * clearResponses.
     */
    private static String[] responses = new String[16];
    private int str_index = 0;
    /**
     * Set by the reader thread and cleared only by clearResponses. They accumulate, so they
     * describe one command's reply alone only if clearResponses ran before that command was sent.
     */
    private boolean sPromptFound = false;
    private boolean sOkFound = false;
    private boolean sErrorCharFound = false;
    private int responseCount = 0;

    public native void LisaJNI(String lisa);

    public native String LoeJNI()   ;

    public native void AlgJNI() ;

    /**
     * Starts the reader thread at once; it polls idly until connect sets bt_connected.
     */
    public BT(MessageSender listener) {
        mListener = listener;
        start();
    }

    /**
     * Clears bt_connected first so that run stops reading before the streams close. It also clears
     * reader_running, which ends the reader thread. Both rings are reset, dropping any unread
     * lines.
     */
    void disconnect() {
        try {
            bt_connected = false;
            reader_running = false;
            buf_head = ret_head = buf_tail = ret_tail = 0;
            mListener.sendToast("OBD Disconnected");
            SystemClock.sleep(200);
            if (outStream != null) {
                outStream.close();
                outStream = null;
            }
            SystemClock.sleep(50);
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
            SystemClock.sleep(50);
            if (socket != null) {
                socket.close();
                socket = null;
            }
            SystemClock.sleep(200);
        } catch (IOException ignored) {
            mListener.sendToast("Close() of connected socket failed");
        }
    }

    /**
     * When bt_connected is already set, returns true at once without reconnecting, though the
     * rings are still emptied.
     */
    boolean connect(String address) {
        BluetoothSocket newSocket = null;
        Method m;
        boolean invSocket = false;
        buf_head = ret_head = buf_tail = ret_tail = 0;
        if(!bt_connected) {
            BluetoothDevice btConDevice = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(address);
            SystemClock.sleep(50);
            try {
                // First try: an insecure RFCOMM socket for the standard Serial Port Profile UUID.
                // If creating it throws, invSocket switches to the fallback below. If only connect
                // fails, the method returns false without trying the fallback.
                newSocket = btConDevice.createInsecureRfcommSocketToServiceRecord(UUID
                                .fromString("00001101-0000-1000-8000-00805F9B34FB"));
                invSocket = false;
            } catch (IOException e) {
                invSocket = true;
            }
            if(!invSocket) {
                socket = newSocket;
                try {
                    socket.connect();
                } catch (IOException e) {
                    mListener.sendToast("Socket failed!");
                    return false;
                }
            }
            SystemClock.sleep(50);
            //fallback method: hidden createRfcommSocket on channel 1
            if(invSocket) {
                try {
                    //noinspection JavaReflectionMemberAccess
                    m = btConDevice.getClass().getMethod("createRfcommSocket",
                            new Class[]{int.class}
                    );
                    // Passes channel 1 as the int argument. Any reflection failure ends the method
                    // with false and a numbered toast.
                    newSocket = (BluetoothSocket)m.invoke(btConDevice, 1);
                } catch (NoSuchMethodException e) {
                    mListener.sendToast("UUID failed 1");
                    return false;
                } catch (IllegalArgumentException e) {
                    mListener.sendToast("UUID failed 2");
                    return false;
                } catch (IllegalAccessException e) {
                    mListener.sendToast("UUID failed 3");
                    return false;
                } catch (InvocationTargetException e) {
                    mListener.sendToast("UUID failed 4");
                    return false;
                }
                socket = newSocket;
                try {
                    assert socket != null;
                    socket.connect();
                } catch (IOException e) {
                    mListener.sendToast("Socket failed");
                    return false;
                }
            }
            try {
                // Both streams come from whichever socket connected.
                inStream = socket.getInputStream();
                outStream = socket.getOutputStream();
            } catch (IOException e) {
                mListener.sendToast("Temp sockets not created");
                return false;
            }
            SystemClock.sleep(50);
            String obdMod;
            // The toast suffix shows which path connected: m1 for the UUID socket, m2 for the
            // reflection fallback.
            if(invSocket) obdMod = " / m2";
            else obdMod = " / m1";
            SystemClock.sleep(50);
            mListener.sendToast("Connected to: " + btConDevice.getName() + obdMod);
            // Set only after the streams exist, because run and sendCommand use them once this is
            // true. AlgJNI is called next.
            bt_connected = true;
            AlgJNI();
        }
        return true;
    }

    /**
     * Like disconnect, but leaves reader_running true, so the reader thread keeps polling and
     * reading resumes after a later connect.
     */
    void resetAndDisconnect() {
        buf_head = ret_head = buf_tail = ret_tail = 0;
        try {
            bt_connected = false;
            mListener.sendToast("OBD Disconnected");
            SystemClock.sleep(200);
            if (outStream != null) {
                outStream.close();
                outStream = null;
            }
            SystemClock.sleep(50);
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
            SystemClock.sleep(50);
            if (socket != null) {
                socket.close();
                socket = null;
            }
            SystemClock.sleep(200);
        } catch (IOException ignored) {
            mListener.sendToast("Close() of connected socket failed");
        }
    }

    /**
     * Does nothing while not connected. Each command is also logged through LisaJNI with a "-> "
     * prefix.
     */
    void sendCommand(String command) {
        if(bt_connected) {
            //Add "\r\n\0" to command and convert to byte buffer
            String logLine = "-> " + command + "\r\n";
            LisaJNI(logLine);
            int obdDataLen = command.length();
            byte [] buffer = new byte[obdDataLen + 20];
            byte[] obdData = command.getBytes(Charset.forName("UTF-8"));
            for (int i = 0; i < obdDataLen; i++) {
                buffer[i] = obdData[i];
            }
            buffer[obdDataLen] =  0xd;
            buffer[obdDataLen + 1] =  0xa;
            buffer[obdDataLen + 2] =  0x0;
            buffer[obdDataLen + 3] =  0x0;
            try {
                // Writes obdDataLen + 3 bytes: the command, CR, LF and one zero byte. For "ATZ"
                // that is A, T, Z, 0x0D, 0x0A, 0x00; the second zero, at obdDataLen + 3, is not
                // sent. A 10 ms pause follows each write.
                outStream.write(buffer, 0, obdDataLen + 3);
                SystemClock.sleep(10);
            } catch (IOException e) {
                mListener.sendToast("Exception during write");
            }
        }
    }

    boolean isConnected() {
        return bt_connected;
    }

    boolean hasPendingLine() {
        return ret_tail != ret_head;
    }

    /**
     * Returns "" when the ring is empty; otherwise returns the oldest line and advances ret_tail
     * modulo 256.
     */
    String nextLine() {
        String ret_string = "";
        int temp_tail = ret_tail;
        if(ret_tail != ret_head) {
            ret_tail = (ret_tail + 1) & 0xff;
            ret_string = return_strings[temp_tail];
        }
        return ret_string;
    }

    boolean isPromptSeen() {
        return sPromptFound;
    }

    boolean isOkSeen() {
        return sOkFound;
    }

    boolean isErrorSeen() {
        return sErrorCharFound;
    }

    /**
     * Resets only the reply markers and the count; queued lines and the partial line stay.
     */
    void clearResponses() {
        sPromptFound = false;
        sOkFound = false;
        sErrorCharFound = false;
        responseCount = 0;
    }

    int getResponseCount() {
        return responseCount;
    }

    /**
     * Returns "" when no line was captured.
     */
    String getLastResponse() {
        String ret_s = "";
        if(responseCount > 0) {
            ret_s = responses[responseCount - 1];
        }
        return ret_s;
    }

    /**
     * Returns responses[1], the second captured line, only when at least two exist.
     */
    String getSecondResponse() {
        String ret_s = "";
        if(responseCount > 1) {
            ret_s = responses[1];
        }
        return ret_s;
    }

    /**
     * Returns 0 when no line was captured.
     */
    int getLastResponseLength() {
        int ret_val = 0;
        if(responseCount > 0) {
            ret_val = responses[responseCount - 1].length();
        }
        return ret_val;
    }

    String readLoeData() {
        return LoeJNI();
    }

    /**
     * Polls about once per millisecond and reads a single byte only when available() reports data,
     * so read does not block and the loop can see reader_running change. An IOException marks the
     * link as dropped, and the loop keeps polling for the next connect.
     */
    public void run() {
        char temp_char;
        int bytes;
        while(reader_running) {
            SystemClock.sleep(1);
            if(bt_connected) {
                try {
                    if (inStream != null) {
                        bytes = inStream.available();
                        if (bytes != 0) {
                            bytes = inStream.read();
                            if(bytes >= 0) {
                                temp_char = (char) bytes;
                                // Bytes above 0x1F, which includes '>', are added to the line;
                                // control bytes are not.
                                if(bytes > 0x1f) lineBuffer.append(temp_char);
                                // A '>' takes only this branch, so it never triggers capture. It
                                // has already been appended and is flushed below as a line of its
                                // own.
                                if(bytes == (int)'>') sPromptFound = true;
                                else if(bytes == 0 || bytes == 10 || bytes == 13) {
                                    // Lines go into responses only until the prompt is seen, and
                                    // at most 16 between clearResponses calls. Matching is by
                                    // substring, case-insensitive for OK, NO and ERROR, so any line
                                    // containing "NO" counts as an error.
                                    if(lineBuffer.toString().length() > 0 && !sPromptFound) {
                                        if(responseCount < 16) {
                                            responses[responseCount] = lineBuffer.toString();
                                            if(responses[responseCount].toUpperCase().contains("OK")) sOkFound = true;
                                            if(responses[responseCount].contains("?")) sErrorCharFound = true;
                                            if(responses[responseCount].toUpperCase().contains("NO")) sErrorCharFound = true;
                                            if(responses[responseCount].toUpperCase().contains("ERROR")) sErrorCharFound = true;
                                            ++responseCount;
                                        }
                                    }
                                }
                                // The flush comes after the capture above, which still needs
                                // lineBuffer's text. Example: the bytes O, K, CR, CR, '>' store
                                // "OK" in responses[0] and set sOkFound at the first CR, then
                                // queue "OK". The empty second CR is skipped, and the '>' queues
                                // ">" and sets sPromptFound.
                                if((bytes == (int)'>') || bytes == 0 || bytes == 10 || bytes == 13) {
                                    if (lineBuffer.toString().length() > 0) {
                                        return_strings[ret_head] = lineBuffer.toString();
                                        LisaJNI("<- " + return_strings[ret_head] + "\r\n");
                                        ret_head = (ret_head + 1) & 0xff;
                                        lineBuffer.delete(0, lineBuffer.length());
                                    }
                                }
                                // Every byte read, terminators included, is also stored in
                                // rx_buff.
                                rx_buff[buf_head] = (byte)bytes;
                                buf_head = (buf_head + 1) & 0x3ff;
                            }
                        }
                    }
                } catch (IOException e) {
                    mListener.sendToast("Disconnected");
                    bt_connected = false;
                }
            }
        }
    }

}
