/*
 * Runs one diesel engine diagnostic flow over the BT link. The constructor maps mode to a first
 * request, sends it and starts the thread. run() then polls every pass and dispatches on the
 * static step. Each case waits until the link reports a prompt. It then either parses the last
 * response through the native helpers and reports through MessageSender, or sends the next
 * numbered request, which moves step on. Requests are built from the request number and the static
 * pid, and some steps replace pid from a response. Failed answers are resent until errorCount
 * reaches 5. A flow ends in reset(), which zeroes step and ends the loop.
 */
package com.jalderel.WJdiagFree;

import android.os.SystemClock;

/**
 * Worker thread that runs a numbered request/response state machine over the adapter link. step
 * selects the case in run() that handles the next response. mode, step, pid and the counters are
 * static, so a second instance shares and overwrites the state of the first.
 */
class MootorDiisel extends Thread {

    /**
     * Each instance's own, so a later instance cannot revive a loop that reset() has ended. reset()
     * on any instance still ends every running loop, through step 0.
     */
    private boolean run = true;
    /**
     * mode is read only by the constructor's switch. step is the request whose answer is awaited:
     * sendRequest and sendCommand set it to the request sent, sendRequestDelayed adds one, and
     * reset() sets it to 0.
     */
    private static int mode = 0, step = 0;
    /**
     * pollTicks counts loop passes without progress and drives the timeout resend. errorCount
     * counts resends and aborts at 5.
     */
    private static int pollTicks = 0, errorCount = 0, lastRequest = 0;
    /**
     * Passed with every request. Steps 54, 71, 76 and 91 replace it with a value taken from a
     * response. Step 31 also builds the displayed fault code from it.
     */
    private static String pid = "";
    /**
     * When true, each send posts its request number as progress text. Each resend posts
     * lastRequest, pollTicks and errorCount.
     */
    private static boolean debug = false;
    private MessageSender messageSender = null;
    private BT connection = null;
    /**
     * vin, marka, km and year are filled by steps 10 to 12 and sent together by step 13. Each
     * holds an empty or padded value when its response was too short.
     */
    private String vin = "";
    private String marka = "";
    private String km = "";
    private String year = "";
    /**
     * value1 holds the latest accepted response in the test flows. value1, value2 and value3 are
     * filled by steps 93, 94 and 95 and sent together as the max values.
     */
    private String value1 = "";
    private String value2 = "";
    private String value3 = "";

    static {
        // Loaded once with the class, before any instance exists, so the native methods declared
        // at the end can be bound when first called.
        System.loadLibrary("native-lib");
    }


    /**
     * Runs on the caller's thread. The first request is therefore already sent, and step set,
     * before run() begins.
     */
    MootorDiisel(int mode, boolean debug, BT connection, MessageSender messageSender, String pid) {

        MootorDiisel.mode = mode;
        this.connection = connection;
        this.messageSender = messageSender;
        MootorDiisel.pid = pid;
        MootorDiisel.debug = debug;
        // These counters are static and may still hold values left by an earlier instance, so they
        // are cleared before the first send.
        pollTicks = 0;
        errorCount = 0;
        lastRequest = 0;
        this.vin = "";
        this.marka = "";
        this.km = "";
        this.year = "";

        // Modes 1 to 4 start directly. Modes 5 to 12 first need KasLubanJNI() to return 13. Mode
        // 2, for example, maps to request 1, and run() then walks cases 1 to 6, then 10 to 13.
        int res;
        switch (MootorDiisel.mode) {

            case 1:
                res = 7;   // Fault codes
                break;

            case 2:
                res = 1;   // Car and Engine info
                break;

            case 3:
                res = 20;
                break;

            case 4:
                res = 30;   // Plain Text Diagnostics
                break;

            case 5:
                // Any other result ends here through reset(), without a send or start(). Because
                // step becomes 0, any earlier instance still looping also stops.
                res = KasLubanJNI();
                if (res == 13) res = 40;  // live data
                else {
                    reset();
                    return;
                }
                break;

            case 6:
                res = KasLubanJNI();
                if (res == 13) res = 50;  // Tests
                else {
                    reset();
                    return;
                }
                break;

            case 7:
                res = KasLubanJNI();
                if (res == 13) res = 56;  // Min values
                else {
                    reset();
                    return;
                }
                break;

            case 8:
                res = KasLubanJNI();
                if (res == 13) res = 57;  // Start Tests
                else {
                    reset();
                    return;
                }
                break;

            case 9:
                res = KasLubanJNI();
                if (res == 13) res = 70;  // Group IL 1
                else {
                    reset();
                    return;
                }
                break;

            case 10:
                res = KasLubanJNI();
                if (res == 13) res = 75;  // Group IL 2
                else {
                    reset();
                    return;
                }
                break;

            case 11:
                res = KasLubanJNI();
                if (res == 13) res = 80;  // Group IL 3
                else {
                    reset();
                    return;
                }
                break;

            case 12:
                res = KasLubanJNI();
                if (res == 13) res = 90;  // Max Values
                else {
                    reset();
                    return;
                }
                break;

            // Covers mode 0 and every value above 12. No request is sent and no thread is started.
            default:
                reset();
                return;
        }
        // sendRequest sets step to res, so the first pass of run() lands in the case that waits
        // for this answer. start() must come after it.
        sendRequest(res);
        start();
    }

    /**
     * Clears the pending responses and ends the flow, so no later case acts on the rejected
     * answer.
     */
    private void reportWrongMotor() {
        messageSender.sendLongToast("Wrong Motor");
        connection.clearResponses();
        SystemClock.sleep(20);
        reset();
    }

    /**
     * Sends without checking for a prompt, and leaves errorCount and pollTicks unchanged. Clearing
     * the responses first means the following prompt and response checks see only the answer to
     * this request.
     */
    private void sendRequest(int request) {
        connection.clearResponses();
        if (debug) messageSender.sendProgressText(String.valueOf(request));
        SystemClock.sleep(20);
        lastRequest = request;
        // The command text comes from the native builder, which combines the request number with
        // the current pid.
        connection.sendCommand(MootorFaultReadDiiselJNI(request, pid));
        step = request;
    }

    /**
     * Advances step by one rather than setting it to request, so every caller passes step + 1 (10
     * sends 11, 94 sends 95). It also clears both counters, because the previous request was
     * answered.
     */
    private void sendRequestDelayed(int request, int delayBefore, int delayAfter) {
        SystemClock.sleep(delayBefore);
        if (debug) messageSender.sendProgressText(String.valueOf(request));
        connection.clearResponses();
        SystemClock.sleep(delayAfter);
        step++;
        errorCount = 0;
        pollTicks = 0;
        lastRequest = request;
        connection.sendCommand(MootorFaultReadDiiselJNI(request, pid));
    }

    /**
     * Called on every pass while a case waits. It does nothing until a prompt is seen, then either
     * resends the last request or sends the next one. The delay is slept whether or not anything
     * was sent.
     */
    private void sendCommand(int request, boolean okReq, int dataLength, int delay) {
        if (connection.isPromptSeen()) {
            // && binds tighter than ||, so a resend happens in three cases: OK was required but
            // not seen, an error was seen, or a positive dataLength is not exceeded by the last
            // response. Every call shown passes dataLength 0, which turns off the length test. For
            // example, case 2 passes okReq true, so a prompt without OK resends request 2.
            if (!connection.isOkSeen() && okReq || connection.isErrorSeen() || (dataLength > 0 && connection.getLastResponseLength() <= dataLength)) retryRequest(0);
            else {
                connection.clearResponses();
                if (debug) messageSender.sendProgressText(String.valueOf(request));
                SystemClock.sleep(100);
                connection.sendCommand(MootorFaultReadDiiselJNI(request, pid));
                lastRequest = request;
                // Setting step only after the send lets the next pass dispatch on the case that
                // waits for this answer. Zeroing the counters restarts the timeout and the abort
                // count.
                step = request;
                errorCount = 0;
                pollTicks = 0;
            }
        }
        if (delay > 0) SystemClock.sleep(delay);
    }

    /**
     * Only this instance's run flag is cleared. Zeroing the shared step sends any other running
     * loop to the default case, which ends it too.
     */
    private void reset() {
        mode = 0;
        step = 0;
        run = false;
        SystemClock.sleep(10);
    }

    /**
     * With request > 0 that request is resent, otherwise lastRequest is resent. step is not
     * changed, so the same case reads the new answer. Case 72, for example, resends 71 and stays
     * at 72.
     */
    private void retryRequest(int request) {

        // Only sendCommand's send path, sendRequestDelayed and the constructor clear this count.
        // It therefore counts failures since the last accepted answer, and the fifth one aborts.
        errorCount++;
        if (errorCount >= 5) {
            messageSender.sendPwcOn();
            messageSender.sendLongToast("No answer/error from ELM");
            // Cleared so that the rest of this pass finds no answer to act on.
            connection.clearResponses();
            reset();
        } else {
            if (debug) messageSender.sendProgressText(lastRequest + " " + pollTicks + " " + errorCount);
            connection.clearResponses();
            SystemClock.sleep(20);
            if (request > 0) {
                connection.sendCommand(MootorFaultReadDiiselJNI(request, pid));
            } else {
                connection.sendCommand(MootorFaultReadDiiselJNI(lastRequest, pid));
            }
            // Restarts the timeout in run() from this resend, so a slow answer is not resent again
            // at once.
            pollTicks = 0;
        }
    }


    @Override
    public void run() {


        run = true;
        while (run) {

            // A case that finds no prompt yet does nothing, and the pass only counts a tick toward
            // the timeout.
            switch (step) {
                // Cases 1 to 6 send the next request once a prompt is seen. Cases 2 to 4 also
                // require OK. Case 6 jumps to request 10, the VIN.
                case 1:
                    sendCommand(2, false, 0, 0);
                    break;

                case 2:
                    sendCommand(3, true, 0, 0);
                    break;

                case 3:
                    sendCommand(4, true, 0, 0);
                    break;

                case 4:
                    sendCommand(5, true, 0, 0);
                    break;

                case 5:
                    sendCommand(6, false, 0, 0);
                    break;

                case 6:
                    sendCommand(10, false, 0, 0);
                    break;

                case 7:  // Fault codes

                    // An answer needs a prompt, no error and more than one response line. Anything
                    // else resends.
                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 1) {
                            String response = connection.getLastResponse();
                            // A response of 4 characters or fewer does nothing and leaves step at
                            // 7. The pass repeats until the 300 tick timeout resends.
                            if (response.length() > 4) {
                                String[] words = response.split(" ");
                                messageSender.sendPwcOn();
                                // With 4 words or fewer the response holds no code, and a single
                                // "No fault codes" line is sent.
                                if (words.length > 4) {
                                    String kood = "";
                                    String rida = "";
                                    // Codes start at word 2 and take 3 words each, and the cap of
                                    // n < 100 allows at most 33 codes. With eight words w0 to w7,
                                    // the codes are "P"+w2+w3 and "P"+w5+w6, then n=8 stops
                                    // because 11 > 8.
                                    for (int n = 2; n < 100; n += 3) {
                                        if ((n + 3) > words.length) break;
                                        kood = "P" + words[n] + words[n + 1];
                                        rida = MootorFaultDiiselJNI(kood);
                                        messageSender.sendFaults(kood, rida, "");
                                    }
                                } else
                                    messageSender.sendFaults("No fault codes", "", "");
                                connection.clearResponses();
                                SystemClock.sleep(20);
                                reset();
                            }
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 10:  // VIN

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 1) {
                            String response = connection.getLastResponse();
                            // Only a response over 55 characters is decoded. The "Vin: " prefix is
                            // added only when the decoder returns more than one character. Either
                            // way the flow moves on to request 11.
                            if (response.length() > 55) {
                                this.vin = VindekooderJNI(response);
                                if (this.vin.length() > 1) this.vin = "Vin: " + this.vin;
                            } else this.vin = "";
                            sendRequestDelayed(11, 20, 20);
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 11:  // make and year

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 1) {
                            String response = connection.getLastResponse();
                            // A response of 40 characters or fewer leaves make empty and year as
                            // one space, and the flow still continues.
                            if (response.length() > 40) {
                                this.marka = MarkJNI(response);
                                this.year = AastaJNI(response);
                                if (this.year.length() > 1)
                                    this.year = this.year + " Year";
                            } else {
                                this.marka = "";
                                this.year = " ";
                            }
                            sendRequestDelayed(12, 20, 20);
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 12:  // KM

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 1) {
                            String response = connection.getLastResponse();
                            // Mileage is extracted only from a response longer than 1012
                            // characters, otherwise it is sent as empty.
                            if (response.length() > 1012) {
                                this.km = KmJNI(response);
                                if (this.km.length() > 1) this.km = this.km + " Km";
                            } else this.km = "";
                            sendRequestDelayed(13, 20, 20);
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 13:  // ECM check

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 1) {
                            String response = connection.getLastResponse();
                            if (response.length() > 20) {
                                String ecu = EcmJNI(response);
                                // Only an ECM value starting with "5604" is accepted. The car is
                                // then reported with the values collected in steps 10 to 12. Any
                                // other value shows the wrong motor toast instead.
                                if (ecu.startsWith("5604")) {
                                    messageSender.sendPwcOn();
                                    messageSender.sendCarDetect("MootorDiisel");
                                    messageSender.sendCarInfo("Diesel Motor", this.km, this.marka, this.year, this.vin, "Ecm: " + ecu);
                                } else {
                                    messageSender.sendPwcOn();
                                    // reportWrongMotor already resets, and the clear and reset
                                    // below run again, so the flow ends on both branches.
                                    reportWrongMotor();
                                }
                                connection.clearResponses();
                                SystemClock.sleep(20);
                                reset();
                            }
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                // Mode 3 starts here: request 7 is sent and case 7 reads the fault codes as in
                // mode 1.
                case 20:
                    sendCommand(7, false, 0, 0);
                    break;

                // Mode 4 starts here and sends request 31, whose long answer case 31 breaks into
                // labelled lines.
                case 30:

                    sendCommand(31, false, 0, 0);
                    break;

                case 31:  // Plain Text Diagnostics

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 1) {
                            String response = connection.getLastResponse();
                            // A response of 70 characters or fewer is neither used nor resent
                            // until the timeout fires.
                            if (response.length() > 70) {
                                messageSender.sendPwcOn();
                                String divider = " ";
                                messageSender.sendLongFaults(divider, divider, divider);

                                // With pid "01 23", for example, the code becomes "P0123", and
                                // FaultSubJNI turns it into the fault line.
                                String kood = "P" + pid.replace(" ", "");

                                kood = FaultSubJNI(kood, response);
                                messageSender.sendLongFaultLines(kood, "");

                                messageSender.sendLongFaultLines("", "");

                                kood = FaultLisaDefectJNI(response);
                                messageSender.sendLongFaultLines("Defect", kood);

                                kood = FaultLisaFreqJNI(response);
                                messageSender.sendLongFaultLines("Freq", kood);

                                kood = FaultLisaRpmJNI(response);
                                messageSender.sendLongFaultLines("RPM", kood);

                                kood = FaultLisaQtyJNI(response);
                                messageSender.sendLongFaultLines("Qty", kood);

                                kood = FaultLisaEctJNI(response);
                                messageSender.sendLongFaultLines("ECT", kood);

                                kood = FaultLisaBatteryJNI(response);
                                messageSender.sendLongFaultLines("Battery", kood);

                                kood = FaultLisaKmJNI(response);
                                messageSender.sendLongFaultLines("Mileage", kood);

                                messageSender.sendLongFaultLines(divider, divider);
                                connection.clearResponses();
                                SystemClock.sleep(20);
                                reset();
                            }
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 40:  // live data

                    // One answer ends the flow. A response is passed on as it is. An error or a
                    // single response line sends "?" instead.
                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 1) {
                            String response = connection.getLastResponse();
                            messageSender.sendLiveData(response);
                        } else {
                            messageSender.sendLiveData("?");
                            reset();
                        }
                        connection.clearResponses();
                        SystemClock.sleep(20);
                        reset();
                    }
                    break;

                case 50:
                    // Mode 6 starts the tests here: request 51 is sent, and each pass also sleeps
                    // 100 ms.
                    sendCommand(51, false, 0, 100);
                    break;

                case 51:

                    if (connection.isPromptSeen()) {
                        // This check needs at least one response over 20 characters. An RPM below
                        // 256 stops the tests with a toast, otherwise request 52 follows. On
                        // failure request 50 is resent while step stays 51.
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 20) {
                            this.value1 = connection.getLastResponse();
                            int rpm = KasRpmJNI(this.value1);
                            if (rpm < 256) {
                                connection.clearResponses();
                                messageSender.sendPwcOn();
                                SystemClock.sleep(50);
                                messageSender.sendLongToast("Motor not running!");
                                reset();
                            } else sendRequestDelayed(52, 100, 500);
                        } else {
                            retryRequest(50);
                        }
                    }
                    sendCommand(53, false, 0, 200);
                    break;

                case 52:
                    sendCommand(53, false, 0, 200);
                    break;

                case 53:

                    sendCommand(54, false, 0, 200);
                    break;

                case 54:

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 10) {
                            this.value1 = connection.getLastResponse();
                            int test = Kas7FJNI(this.value1);
                            // A result other than 127 takes the next pid from this response and
                            // sends request 55. Otherwise request 53 is resent.
                            if (test != 127) {
                                pid = PihustidEdasiJNI(this.value1);
                                sendRequestDelayed(55, 100, 500);
                            } else retryRequest(53);
                        } else {
                            retryRequest(53);
                        }
                    }
                    // falls through into the end of the tests

                case 55:  // end of the tests

                    // Any error-free answer ends the test sequence: the tests view is signalled
                    // and the flow resets.
                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0) {
                            messageSender.sendPwcOn();
                            SystemClock.sleep(100);
                            connection.clearResponses();
                            SystemClock.sleep(50);
                            messageSender.sendMootorDieselTests();
                            reset();
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 56:  // min values

                    if (connection.isPromptSeen()) {
                        // Mode 7's single request 56 needs a response over 20 characters, which is
                        // passed on whole as the results.
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 20) {
                            this.value1 = connection.getLastResponse();
                            SystemClock.sleep(100);
                            connection.clearResponses();
                            SystemClock.sleep(500);
                            messageSender.sendMootorDieselResults(this.value1);
                            reset();
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 57:

                    sendCommand(58, false, 0, 200);
                    break;

                case 58:  // no answer loop

                    if (connection.isPromptSeen()) {
                        // Mode 8 ends on any error-free answer to request 58. Nothing is reported.
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0) {
                            SystemClock.sleep(100);
                            connection.clearResponses();
                            SystemClock.sleep(50);
                            reset();
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 70:

                    // Group IL 1: request 71 yields the pid, 72 is checked for 127 (71 is resent
                    // on failure), and 73's answer over 13 characters is reported.
                    sendCommand(71, false, 0, 200);
                    break;

                case 71:  // one value loop

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 10) {
                            this.value1 = connection.getLastResponse();
                            pid = PihustidEdasiJNI(this.value1);
                            sendRequestDelayed(72, 100, 500);
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 72:  // two values loop test response

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 8) {
                            this.value1 = connection.getLastResponse();
                            int test = Kas7FJNI(this.value1);
                            if (test != 127) {
                                sendRequestDelayed(73, 100, 500);
                            } else {
                                retryRequest(71);
                            }
                        } else {
                            retryRequest(71);
                        }
                    }
                    break;

                case 73:  // two response loop
                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 13) {
                            this.value1 = connection.getLastResponse();
                            messageSender.sendPwcOn();
                            SystemClock.sleep(50);
                            messageSender.sendMootorDieselTestsIl(this.value1);
                            SystemClock.sleep(50);
                            connection.clearResponses();
                            SystemClock.sleep(50);
                            reset();
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;


                // Group IL 2 waits here without a send, because the constructor already sent 75.
                // The answer is stored and request 76 follows, and 76 to 78 repeat the IL 1
                // pattern.
                case 75:

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 13) {
                            this.value1 = connection.getLastResponse();
                            sendRequestDelayed(76, 100, 500);
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 76:  // one value loop

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 10) {
                            this.value1 = connection.getLastResponse();
                            pid = PihustidEdasiJNI(this.value1);
                            sendRequestDelayed(77, 100, 500);
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 77:  // one value loop test response

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 8) {
                            this.value1 = connection.getLastResponse();
                            int test = Kas7FJNI(this.value1);
                            if (test != 127) {
                                sendRequestDelayed(78, 100, 500);
                            } else {
                                retryRequest(76);
                            }
                        } else {
                            retryRequest(76);
                        }
                    }
                    break;

                case 78:  //  loop
                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 13) {
                            this.value1 = connection.getLastResponse();
                            messageSender.sendPwcOn();
                            SystemClock.sleep(50);
                            messageSender.sendMootorDieselTestsIl(this.value1);
                            SystemClock.sleep(50);
                            connection.clearResponses();
                            SystemClock.sleep(50);
                            reset();
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;


                // Group IL 3 sends request 81, and any error-free answer ends the flow without a
                // report.
                case 80:

                    sendCommand(81, false, 0, 200);
                    break;

                case 81:  // no answer loop

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0) {
                            messageSender.sendPwcOn();
                            SystemClock.sleep(50);
                            connection.clearResponses();
                            SystemClock.sleep(50);
                            reset();
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;


                // Max values: 91 yields the pid, 92 is checked, and the answers to 93, 94 and 95
                // become value1, value2 and value3.
                case 90:

                    sendCommand(91, false, 0, 200);
                    break;

                case 91:  // one value loop

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 10) {
                            this.value1 = connection.getLastResponse();
                            pid = PihustidEdasiJNI(this.value1);
                            sendRequestDelayed(92, 100, 500);
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 92:  // one value loop test response

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 8) {
                            this.value1 = connection.getLastResponse();
                            int test = Kas7FJNI(this.value1);
                            if (test != 127) {
                                sendRequestDelayed(93, 100, 500);
                            } else {
                                retryRequest(91);
                            }
                        } else {
                            retryRequest(91);
                        }
                    }
                    break;

                case 93:  // two value loop test response

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 8) {
                            this.value1 = connection.getLastResponse();
                            int test = Kas7FJNI(this.value1);
                            if (test != 127) {
                                // Waits 200 ms after the clear, where the earlier steps of this
                                // flow wait 500 ms.
                                sendRequestDelayed(94, 100, 200);
                            } else {
                                retryRequest(0);
                            }
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 94:  // three value loop test response

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 8) {
                            this.value2 = connection.getLastResponse();
                            int test = Kas7FJNI(this.value2);
                            if (test != 127) {
                                sendRequestDelayed(95, 100, 200);
                            } else {
                                retryRequest(0);
                            }
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;

                case 95:  // max values 3 lines

                    if (connection.isPromptSeen()) {
                        if (!(connection.isErrorSeen()) && connection.getResponseCount() > 0 && connection.getLastResponseLength() > 8) {
                            this.value3 = connection.getLastResponse();
                            int test = Kas7FJNI(this.value3);
                            if (test != 127) {
                                messageSender.sendPwcOn();
                                SystemClock.sleep(50);
                                // The three answers are sent in request order: 93, 94, then 95.
                                messageSender.sendMaxValues(this.value1, this.value2, this.value3);
                                SystemClock.sleep(50);
                                connection.clearResponses();
                                SystemClock.sleep(50);
                                reset();
                            } else {
                                retryRequest(0);
                            }
                        } else {
                            retryRequest(0);
                        }
                    }
                    break;


                default:
                    // Reached with step 0 after any reset(), or with an unknown step. The loop
                    // ends at the while check.
                    reset();
                    break;
            }
            pollTicks++;    // count the loop passes and resend if no answer
            // Each pass sleeps at least 20 ms, so 300 passes without progress take at least 6
            // seconds. The resend also adds to errorCount, so five timeouts in a row abort the
            // flow.
            if (pollTicks > 300) {
                pollTicks = 0;
                retryRequest(0);
            }
            // The shortest pause between polls, so the loop does not spin while it waits for the
            // link.
            SystemClock.sleep(20);
        }
    }


    //**********************************************************************
    public native int KasLubanJNI();   // 13 allows the modes 5 to 12

    public native String FaultSubJNI(String kood, String kohustuslik);   // fault line for the selected code

    public native String FaultLisaRpmJNI(String vastus);   // RPM of the selected fault

    public native String FaultLisaDefectJNI(String vastus);   // Defect of the selected fault

    public native String FaultLisaFreqJNI(String vastus);   // Freq of the selected fault

    public native String FaultLisaQtyJNI(String vastus);   // Qty of the selected fault

    public native String FaultLisaEctJNI(String vastus);   // ECT of the selected fault

    public native String FaultLisaBatteryJNI(String vastus);   // Battery voltage of the selected fault

    public native String FaultLisaKmJNI(String vastus);   // mileage of the selected fault

    public native String EcmJNI(String vastus);   // return ECM code

    public native String VindekooderJNI(String vastus);    // find VIN code

    public native String KmJNI(String vastus);      // find mileage

    public native String MarkJNI(String vastus);     // return make from i info

    public native String AastaJNI(String vastus);    // return year from i info

    public native int KasRpmJNI(String vastus);     // return RPM value from 1st test

    public native String MootorFaultDiiselJNI(String kood);       // description of a fault code

    /**
     * Builds the command text for a request number. Every caller passes a request number here, not
     * the mode field, together with the current pid.
     */
    public native String MootorFaultReadDiiselJNI(int mode, String pid);

    public native int Kas7FJNI(String vastus);    // 127 means the answer is not usable

    public native String PihustidEdasiJNI(String vastus);   // pid for the following requests

}
