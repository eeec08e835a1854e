/*
 * Runs one diagnostic job against a vehicle module on a background thread, driving a numbered
 * state machine over a BT link and passing results to a MessageSender. The constructor records the
 * job in static fields, sends the first command with sendCommand and starts the thread. run then
 * polls every 20 ms: each step checks the link's prompt, OK and error flags, stores or decodes the
 * reply, and moves currentStep forward through startCommand, sendCommandWithRetry or requestData.
 * Request text and reply decoding come from native methods in native-lib. A job ends through
 * reset, which clears running so the loop exits; this follows writeReport, the end of the fault
 * list in step 200 (via currentStep 0 and the default case), the live-data step 40, step 408, or a
 * fifth failure in handleTimeout.
 */
package com.jalderel.WJdiagFree;

import android.os.SystemClock;

/**
 * The thread's run loop is the state machine. Each instance serves one job, but the step,
 * counters, command and fault index are static, so every instance shares them.
 */
class Jvark extends Thread {
    /**
     * Receives progress text while logEnabled is set, plus results, fault lines and toasts.
     */
    private MessageSender reporter = null;
    private String moduleName = "";
    /**
     * The link whose prompt, OK and error flags and stored responses every step polls;
     * clearResponses before each send keeps those flags tied to the newest command.
     */
    private BT connection = null;
    private String partNumber = "";
    private String softwareVersion = "";
    private String modelYear = "";
    private String bodyStyle = "";
    /**
     * The three raw part-number replies from steps 10–12 (or 425–427); buildPartNumber joins them,
     * and step 125 reads them again.
     */
    private String partRaw1 = "";
    private String partRaw2 = "";
    private String partRaw3 = "";
    /**
     * Raw reply decoded by SoftVerJNI. Depending on the module, it is stored at step 13, at step
     * 15 or at step 430.
     */
    private String softVerRaw = "";
    /**
     * Raw reply decoded by BodyStyleJNI in loadVersionInfo and by LTOverheadTPMJNI in step 125.
     */
    private String overheadRaw = "";
    private String modelYearRaw = "";
    /**
     * Scratch replies for the module-specific steps; what each holds depends on the step that
     * filled it.
     */
    private String rawU = "";
    private String rawV = "";
    private String rawW = "";
    private String rawX = "";
    private String rawY = "";
    private String rawZ = "";
    /**
     * The last two sendCarInfo fields. They stay "" unless a module-specific step sets them.
     */
    private String region = "";
    private String extraInfo = "";
    /**
     * Decoded fault text collected across step 200's requests, split on ';' once no request
     * remains.
     */
    private String faultLog = "";
    private String[] faultCodes;

    /**
     * Each scan's own, so a later scan cannot revive a loop that reset() has ended.
     */
    private boolean running = true;
    /**
     * scanType is written by the constructor and cleared by reset; run never reads it.
     */
    private static int scanType = 0;
    /**
     * Selects the case run executes on each tick. 0 or any value without a case reaches the
     * default case and stops the loop.
     */
    private static int currentStep = 0;
    /**
     * Ticks since the last command was sent. Every send sets it back to 0, and run treats more
     * than 300 as a timeout.
     */
    private static int pollTicks = 0;
    /**
     * Failed attempts for the current command. It returns to 0 whenever a new command starts, and
     * handleTimeout gives up at 5.
     */
    private static int errorCount = 0;
    /**
     * The command that handleTimeout and the 0x7F retry paths send again.
     */
    private static int lastCommand = 0;
    /**
     * Countdown for replies on which Kas7FJNI returns 0x7F. 0 means no countdown is running, and 1
     * means the reply is accepted.
     */
    private static int retryCount = 0;
    /**
     * Passed unchanged to every DDFaultReadJNI call.
     */
    private static String ddParam = "";
    private static boolean logEnabled = false;
    /**
     * Which fault request step 200 builds next; it is passed to every DDFaultReadJNI call and
     * rises by one per decoded fault.
     */
    private static int faultIndex = 0;

    static {
        // Loads native-lib when the class initializes, so it is present before the constructor
        // calls the first native method.
        System.loadLibrary("native-lib");
    }

    /**
     * A job starts only when SalvAkenJNI accepts the module name with a nonzero result; otherwise
     * the constructor returns without starting the thread or calling reset. Type 2 starts at once
     * with command 1; types 1, 3, 5, 6 and 7 also need KasLubanJNI to return '\r'. Example: type 3
     * with module "ABS" sends command 500, so run begins at step 500 and works through 501–506
     * into the fault loop at 200; any other module begins at 300.
     */
    Jvark(int type, boolean log, BT obd, MessageSender rep, String ddf, String module) {
        scanType = type;
        connection = obd;
        reporter = rep;
        ddParam = ddf;
        logEnabled = log;
        pollTicks = 0;
        errorCount = 0;
        lastCommand = 0;
        partNumber = "";
        softwareVersion = "";
        moduleName = module;
        if (SalvAkenJNI(moduleName) != 0) {
            switch (scanType) {
                case 1:
                    // Type 1 goes straight to the fault loop, with the fault index and collected
                    // text cleared before command 200 is sent.
                    if (KasLubanJNI() == '\r') {
                        faultIndex = 0;
                        faultLog = "";
                        sendCommand(200);
                        // start() comes after sendCommand, so when run's first tick executes,
                        // currentStep already names the step waiting for this reply.
                        this.start();
                        return;
                    }
                    break;
                case 2:
                    sendCommand(1);
                    this.start();
                    return;
                case 3:
                    if (KasLubanJNI() == '\r') {
                        int startId = moduleName.equals("ABS") ? 500 : 300;
                        sendCommand(startId);
                        this.start();
                        return;
                    }
                    break;
                // Type 5 reads one live-data reply at step 40 and then ends.
                case 5:
                    if (KasLubanJNI() == '\r') {
                        sendCommand(40);
                        this.start();
                        return;
                    }
                    break;
                // Type 6 enters the 400 chain at 402 and finishes at 408 with sendAbspf.
                case 6:
                    if (KasLubanJNI() == '\r') {
                        sendCommand(402);
                        this.start();
                        return;
                    }
                    break;
                // Type 7 runs steps 412–419, whose last step sends 400, and then follows the 400
                // chain to 408.
                case 7:
                    if (KasLubanJNI() == '\r') {
                        sendCommand(412);
                        this.start();
                        return;
                    }
                    break;
            }
            // Reached when a type's KasLubanJNI check fails or the type has no case. The thread
            // has not been started, so reset only clears the static state.
            reset();
        }
    }

    /**
     * The three decoded pieces are joined in order, so this must run after the part replies are
     * stored, as loadVersionInfo does at steps 15 and 440.
     */
    private String buildPartNumber() {
        return Part1JNI(partRaw1) + Part2JNI(partRaw2) + Part3JNI(partRaw3);
    }

    /**
     * Returns the reply to the current command and starts nextCommand once a usable reply is in.
     * While no prompt has arrived, after a timeout or during a retry it returns a single space, so
     * the caller's field is overwritten on every tick until the real reply comes. step becomes
     * currentStep and nextCommand is the command sent, and the two need not match. With
     * nextCommand 0 nothing is sent; the caller checks for a length over seven to know the data
     * arrived.
     */
    private String requestData(int step, int nextCommand, boolean retryOnNoData) {
        String result = " ";

        if (!connection.isPromptSeen()) {
            return result;
        }

        // An error or at most one response counts as a failed attempt, and handleTimeout either
        // resends or ends the job.
        if (connection.isErrorSeen()
                || connection.getResponseCount() <= 1) {
            handleTimeout();
            return result;
        }

        String data = connection.getLastResponse();

        // A reply for which Kas7FJNI returns 0x7F starts a countdown, with 500 ms between replies:
        // the first sets retryCount to 20 and each later one lowers it by one. Example: 20 such
        // replies in a row take it 20, 19, …, 1, and on reaching 1 that reply is accepted below
        // like any other.
        if (retryOnNoData
                && Kas7FJNI(data) == '\u007F') {
            retryCount = retryCount == 0 ? 20 : retryCount - 1;
            SystemClock.sleep(500L);
        } else {
            retryCount = 1;
        }

        // Any count other than 1 means keep waiting: the last command is sent again and the poll
        // timer restarts. With retryOnNoData false, retryCount is always 1 at this point.
        if (retryCount != 1) {
            if (retryOnNoData) {
                if (logEnabled) {
                    reporter.sendProgressText(lastCommand + " " + pollTicks + " " + retryCount);
                }

                connection.clearResponses();
                SystemClock.sleep(20L);
                connection.sendCommand(DDFaultReadJNI(lastCommand, ddParam, faultIndex));
                pollTicks = 0;
            }
            return result;
        }

        // Set back to 0 so the next 0x7F reply starts a fresh countdown at 20.
        retryCount = 0;

        // A reply that AndmedOkJNI rejects with 0 becomes an eight-character placeholder, which
        // still passes the length check below and the callers' checks.
        if (AndmedOkJNI(data) == 0) {
            data = "00      ";
        }

        // Replies of seven characters or fewer become a single space, which callers treat as no
        // data yet.
        if (data.length() <= 7) {
            data = " ";
        }

        // When nextCommand is 0, currentStep is unchanged and the same case runs again on the next
        // tick unless the caller ends the job.
        if (nextCommand > 0) {
            startCommand(step, nextCommand);
            if (logEnabled) {
                reporter.sendProgressText(String.valueOf(nextCommand));
            }
        }

        return data;
    }

    /**
     * Moves to step and sends command with errorCount and pollTicks back at 0. Clearing the
     * responses first means the flags and replies checked on later ticks belong to this command.
     */
    private void startCommand(int step, int command) {
        connection.clearResponses();
        SystemClock.sleep(100L);
        currentStep = step;
        errorCount = 0;
        pollTicks = 0;
        lastCommand = command;
        connection.sendCommand(DDFaultReadJNI(command, ddParam, faultIndex));
    }

    /**
     * Only the constructor calls this, to send the first command. It sets currentStep after
     * sending and leaves errorCount and pollTicks alone, because the constructor has already
     * zeroed them.
     */
    private void sendCommand(int command) {
        connection.clearResponses();
        if (logEnabled) {
            reporter.sendProgressText(String.valueOf(command));
        }
        SystemClock.sleep(20L);
        lastCommand = command;
        String payload = DDFaultReadJNI(command, ddParam, faultIndex);
        connection.sendCommand(payload);
        currentStep = command;
    }

    /**
     * Waits for the reply to the previous command and, once that reply is accepted, sends command
     * and makes it the current step; the reply text is not stored. delayMs is added to a fixed 100
     * ms pause before sending: 1000 at step 503 gives 1100 ms.
     */
    private void sendCommandWithRetry(int command, boolean expectOk, boolean retryOnNoData, int delayMs) {
        if (!connection.isPromptSeen()) {
            return;
        }

        // && binds before ||, so an error always counts as a failure, while a missing OK counts
        // only when expectOk is set.
        if (expectOk && !connection.isOkSeen()
                || connection.isErrorSeen()) {
            handleTimeout();
            return;
        }

        String data = connection.getLastResponse();

        if (retryOnNoData
                && Kas7FJNI(data) == '\u007F') {
            retryCount = retryCount == 0 ? 20 : retryCount - 1;
            SystemClock.sleep(500L);
        } else {
            retryCount = 1;
        }

        // Retrying is limited to calls with expectOk false; calls made with retryOnNoData set use
        // the same countdown as requestData.
        if (!expectOk && retryCount != 1) {
            if (retryOnNoData) {
                if (logEnabled) {
                    reporter.sendProgressText(lastCommand + " " + pollTicks + " " + retryCount);
                }

                connection.clearResponses();
                SystemClock.sleep(20L);
                connection.sendCommand(DDFaultReadJNI(lastCommand, ddParam, faultIndex));
                pollTicks = 0;
            }
            return;
        }

        // The clear comes before the send so the next step sees only this command's reply, and
        // retryCount returns to 0 so a later 0x7F reply starts again at 20.
        connection.clearResponses();
        retryCount = 0;

        if (logEnabled) {
            reporter.sendProgressText(String.valueOf(command));
        }

        SystemClock.sleep(delayMs + 100);
        connection.sendCommand(DDFaultReadJNI(command, ddParam, faultIndex));
        lastCommand = command;
        currentStep = command;
        errorCount = 0;
        pollTicks = 0;
    }

    /**
     * Decodes the stored identification replies into the report fields. Later module steps may
     * overwrite some of them; for example, step 142 replaces softwareVersion.
     */
    private void loadVersionInfo() {
        partNumber = buildPartNumber();
        softwareVersion = SoftVerJNI(softVerRaw);
        bodyStyle = BodyStyleJNI(overheadRaw);
        modelYear = ModelYearJNI(modelYearRaw);
    }

    /**
     * Sends the six report fields, with the bus label fixed as "J1850", and then ends the job
     * through finishRequest and reset.
     */
    private void writeReport() {
        reporter.sendPwcOn();
        reporter.sendCarDetect("J1850");
        reporter.sendCarInfo(
                partNumber,
                modelYear,
                "Software Version: " + softwareVersion,
                bodyStyle,
                region,
                extraInfo);
        finishRequest();
    }

    private void finishRequest() {
        connection.clearResponses();
        SystemClock.sleep(20L);
        reset();
    }

    /**
     * Counts a failed or unanswered attempt and resends lastCommand while fewer than five have
     * occurred. Example: errorCount goes 1, 2, 3, 4 with a resend each time, and the fifth failure
     * shows the toast and ends the job. Because each new command clears the count, the limit
     * applies per command.
     */
    private void handleTimeout() {
        errorCount++;
        if (errorCount < 5) {
            if (logEnabled) {
                reporter.sendProgressText(lastCommand + " " + pollTicks + " " + errorCount);
            }
            connection.clearResponses();
            SystemClock.sleep(20L);
            connection.sendCommand(DDFaultReadJNI(lastCommand, ddParam, faultIndex));
            pollTicks = 0;
        } else {
            reporter.sendPwcOn();
            reporter.sendLongToast("No answer/error from ELM");
            reset();
        }
    }

    /**
     * Ends the run loop after the current tick and sets scanType, currentStep and faultIndex to 0.
     * lastCommand, pollTicks and errorCount are left for the constructor to reset.
     */
    private void reset() {
        faultIndex = 0;
        scanType = 0;
        currentStep = 0;
        running = false;
        SystemClock.sleep(10L);
    }

   /**
    * Native helpers from native-lib. The code depends on: SalvAkenJNI returning nonzero to start a
    * job; KasLubanJNI returning '\r' for most types; DDFaultReadJNI building the request text for
    * a command number, ddParam and fault index; Kas7FJNI returning 0x7F for replies that should be
    * retried; and AndmedOkJNI returning 0 for replies that should be replaced. The other methods
    * turn raw reply strings into report text.
    */
   public native int SalvAkenJNI(String salv);

   public native int KasLubanJNI();

   /**
    * In step 200, a result of seven characters or fewer means there is no request for that fault
    * index.
    */
   public native String DDFaultReadJNI(int command, String ddParam, int index);

   public native int Kas7FJNI(String s);

   public native int AndmedOkJNI(String s);

   public native String SoftVerJNI(String s);

    public native String ModelYearJNI(String s);

   public native String Part1JNI(String s);

   public native String Part2JNI(String s);

   public native String Part3JNI(String s);

    public native String PartSingleJNI(String s);

    public native String PartSingleAscii1JNI(String s);

    public native String BodyStyleJNI(String s);

    public native String BodyStyleABS1JNI(String s);

    public native String BodyStyleABS2JNI(String s);

    public native String LtSARJNI(String s);

    public native String LtSAR1JNI(String s, String s2);

    public native String LtPAMJNI(String s);

    public native String LtHfmSystemJNI(String s);

    public native String LtHfmCountryJNI(String s);

    public native String LtHfmCodeJNI(String s);

    public native String LTRadioSalesCodeJNI(String s);

    public native String LTAirbagJNI(String s);

    public native String LTBodyYearJNI(String s);

    public native String LTBodyCountryJNI(String s);

    public native String LTBodyBCMJNI(String s);

    public native String EmcRegionJNI(String s);

    public native String LTOverheadTPMJNI(String s);

    public native String LTOverheadTPM1JNI(String s);

    public native String LTOverheadRJNI(String s);

    /**
     * Decodes one fault reply for the given index. Step 200 appends the result to faultLog.
     */
    public native String DDFaultReadVigaJNI(String s, int i);

    /**
     * Loops while running, dispatching on currentStep. Each case waits while no prompt is seen,
     * retries, fails into handleTimeout, or advances; running is set here because reset may have
     * cleared it.
     */
    @Override
    public void run() {
        running = true;
        while (running) {
            switch (currentStep) {
                // Steps 1–6 send setup commands 2–6 and then 10, each after the previous reply
                // arrives. Steps 2, 3 and 6 require OK.
                case 1:
                    sendCommandWithRetry(2, false, false, 0);
                    break;
                case 2:
                    sendCommandWithRetry(3, true, false, 0);
                    break;
                case 3:
                    sendCommandWithRetry(4, true, false, 0);
                    break;
                case 4:
                    sendCommandWithRetry(5, false, false, 0);
                    break;
                case 5:
                    sendCommandWithRetry(6, false, false, 0);
                    break;
                case 6:
                    // AutomaticTempControl skips commands 10–12, so its partRaw fields keep their
                    // initial "" and step 13 reads the reply to command 13.
                    if (moduleName.equals("AutomaticTempControl")) {
                        sendCommandWithRetry(13, true, false, 0);
                        break;
                    }
                    sendCommandWithRetry(10, true, false, 0);
                    break;
                // Steps 10–15 read identification replies. Each requestData call names the step to
                // wait in and the command to send next.
                case 10:
                    partRaw1 = requestData(11, 11, true);
                    break;
                case 11:
                    partRaw2 = requestData(12, 12, true);
                    break;
                case 12:
                    // These four modules send command 13 but wait in step 15, so step 15 stores
                    // the reply to 13 as softVerRaw.
                    switch (moduleName) {
                        case "CDChanger":
                        case "Radio":
                        case "SatelliteAudioReceiver":
                        case "SKIM":
                            partRaw3 = requestData(15, 13, true);
                            break;
                        default:
                            partRaw3 = requestData(13, 13, true);
                            break;
                    }
                    break;
                case 13:
                    // Step 13 routes modules three ways. The first group sends 14 and waits in 15,
                    // where that reply becomes overheadRaw. The second group sends 15 and waits in
                    // 15, where that reply becomes modelYearRaw. All other modules read 14 into
                    // overheadRaw at step 14 and then 15 into modelYearRaw.
                    switch (moduleName) {
                        case "Airbag":
                        case "AutomaticTempControl":
                        case "AdjustablePedalModule":
                        case "BodyComputer":
                        case "DriverDoor":
                        case "PassengerDoor":
                            softVerRaw = requestData(15, 14, true);
                            break;
                        case "ElectroMechCluster":
                        case "VTSS":
                        case "RainSensorModule":
                        case "NavigationSystem":
                        case "HandsFreeModule":
                        case "ABS":
                            softVerRaw = requestData(15, 15, true);
                            break;
                        default:
                            softVerRaw = requestData(14, 14, true);
                            break;
                    }
                    break;
                case 14:
                    overheadRaw = requestData(15, 15, true);
                    break;
                case 15:
                    // Step 15 repeats requestData's checks inline because the field to fill
                    // depends on the module. It then either starts a module-specific step or
                    // writes the report.
                    if (connection.isPromptSeen()) {
                        if (!connection.isErrorSeen()
                                && connection.getResponseCount() > 1) {
                            String data = connection.getLastResponse();

                            if (Kas7FJNI(data) == '\u007F') {
                                retryCount = retryCount == 0 ? 20 : retryCount - 1;
                                SystemClock.sleep(500L);
                            } else {
                                retryCount = 1;
                            }

                            if (retryCount == 1) {
                                retryCount = 0;
                                // A reply of seven characters or fewer is not used. The step stays
                                // at 15 until pollTicks passes its limit and handleTimeout
                                // resends.
                                if (data.length() > 7) {
                                    switch (moduleName) {
                                        case "Airbag":
                                        case "AutomaticTempControl":
                                        case "AdjustablePedalModule":
                                        case "BodyComputer":
                                        case "DriverDoor":
                                        case "PassengerDoor":
                                            overheadRaw = data;
                                            break;
                                        case "CDChanger":
                                        case "Radio":
                                        case "SatelliteAudioReceiver":
                                        case "SKIM":
                                            softVerRaw = data;
                                            break;
                                        default:
                                            modelYearRaw = data;
                                            break;
                                    }
                                    loadVersionInfo();
                                    // Modules with extra data move to a step whose number equals
                                    // its command (50 to 150); all other modules report now.
                                    switch (moduleName) {
                                        case "ABS":
                                            startCommand(50, 50);
                                            break;
                                        case "ElectroMechCluster":
                                            startCommand(100, 100);
                                            break;
                                        case "HandsFreeModule":
                                            startCommand(110, 110);
                                            break;
                                        case "ParkAssistModule":
                                            startCommand(130, 130);
                                            break;
                                        case "Radio":
                                            startCommand(140, 140);
                                            break;
                                        case "SatelliteAudioReceiver":
                                            startCommand(150, 150);
                                            break;
                                        case "Airbag":
                                            startCommand(70, 70);
                                            break;
                                        case "AdjustablePedalModule":
                                            startCommand(60, 60);
                                            break;
                                        case "BodyComputer":
                                            startCommand(80, 80);
                                            break;
                                        case "CDChanger":
                                            startCommand(90, 90);
                                            break;
                                        case "OverheadConsole":
                                            startCommand(120, 120);
                                            break;
                                        default:
                                            writeReport();
                                            break;
                                    }
                                }
                            } else {
                                if (logEnabled) {
                                    reporter.sendProgressText(lastCommand + " " + pollTicks + " " + retryCount);
                                }
                                connection.clearResponses();
                                SystemClock.sleep(20L);
                                connection.sendCommand(DDFaultReadJNI(lastCommand, ddParam, faultIndex));
                                pollTicks = 0;
                            }
                        } else {
                            handleTimeout();
                        }
                    }
                    break;
                case 40:
                    // Live data: one reading is passed on, or "?" is sent when the reply is an
                    // error, the response count is too low, or AndmedOkJNI rejects it. The job
                    // ends either way.
                    if (connection.isPromptSeen()) {
                        if (!connection.isErrorSeen()
                                && connection.getResponseCount() > 1) {
                            String data = connection.getLastResponse();
                            if (AndmedOkJNI(data) != 0) {
                                reporter.sendLiveData(data);
                            } else {
                                reporter.sendLiveData("?");
                                reset();
                            }
                        } else {
                            reporter.sendLiveData("?");
                            reset();
                        }
                        connection.clearResponses();
                        SystemClock.sleep(20L);
                        reset();
                    }
                    break;
                // Steps 50–154 collect extra replies for one module each. The final step of each
                // uses nextCommand 0 and decodes and reports only once its reply is longer than
                // seven characters.
                case 50:
                    rawU = requestData(51, 51, true);
                    break;
                case 51:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    // rawU holds the reply to command 50, rawZ the reply to 51, and softVerRaw the
                    // reply stored at step 13.
                    region = BodyStyleABS2JNI(rawU);
                    extraInfo = BodyStyleABS1JNI(rawZ);
                    softwareVersion = SoftVerJNI(softVerRaw);
                    writeReport();
                    break;
                case 60:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    region = "Hardvare Version: " + SoftVerJNI(rawZ);
                    writeReport();
                    break;
                case 70:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    extraInfo = LTAirbagJNI(rawZ);
                    writeReport();
                    break;
                case 80:
                    rawU = requestData(81, 81, true);
                    break;
                case 81:
                    rawV = requestData(82, 82, true);
                    break;
                case 82:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    // rawU, rawV and rawZ hold the replies to commands 80, 81 and 82.
                    modelYear = LTBodyYearJNI(rawU);
                    region = LTBodyCountryJNI(rawV);
                    extraInfo = LTBodyBCMJNI(rawZ);
                    writeReport();
                    break;
                case 90:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    region = LTRadioSalesCodeJNI(rawZ);
                    writeReport();
                    break;
                case 100:
                    rawU = requestData(0, 0, true);
                    if (rawU.length() <= 7) {
                        break;
                    }
                    region = EmcRegionJNI(rawU);
                    writeReport();
                    break;
                case 110:
                    rawU = requestData(111, 111, true);
                    break;
                case 111:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    bodyStyle = LtHfmSystemJNI(rawU);
                    modelYear = LtHfmCountryJNI(rawZ);
                    // modelYearRaw here is the reply stored at step 15, because HandsFreeModule
                    // takes the default branch there.
                    region = LtHfmCodeJNI(modelYearRaw);
                    writeReport();
                    break;
                case 120:
                    rawU = requestData(121, 121, true);
                    break;
                case 121:
                    rawV = requestData(122, 122, true);
                    break;
                case 122:
                    rawW = requestData(123, 123, true);
                    break;
                case 123:
                    rawX = requestData(124, 124, true);
                    break;
                case 124:
                    rawY = requestData(125, 125, true);
                    break;
                case 125:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    // The part number is rebuilt from six pieces: partRaw1–3 from steps 10–12,
                    // plus rawU, rawV and rawW. overheadRaw holds the reply read at step 14.
                    partNumber = PartSingleJNI(partRaw1);
                    partNumber += PartSingleJNI(partRaw2);
                    partNumber += PartSingleJNI(partRaw3);
                    partNumber += PartSingleJNI(rawU);
                    partNumber += PartSingleAscii1JNI(rawV);
                    partNumber += PartSingleAscii1JNI(rawW);
                    region = LTOverheadRJNI(rawX);
                    bodyStyle = BodyStyleJNI(rawY);
                    modelYear = LTOverheadTPMJNI(overheadRaw);
                    // extraInfo is set only when LTOverheadTPMJNI returns exactly "TPM Equipped";
                    // otherwise it keeps its earlier value.
                    if (modelYear.equals("TPM Equipped")) {
                        extraInfo = LTOverheadTPM1JNI(rawZ);
                    }
                    reporter.sendModuleId();
                    writeReport();
                    break;
                case 130:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    region = LtPAMJNI(rawZ);
                    writeReport();
                    break;
                case 140:
                    rawU = requestData(141, 141, true);
                    break;
                case 141:
                    rawV = requestData(142, 142, true);
                    break;
                case 142:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    // Radio replaces the software version from step 15 with one decoded from the
                    // reply to command 141.
                    softwareVersion = SoftVerJNI(rawV);
                    bodyStyle = LTRadioSalesCodeJNI(rawU);
                    modelYear = LtHfmCountryJNI(rawZ);
                    writeReport();
                    break;
                case 150:
                    rawU = requestData(151, 151, true);
                    break;
                case 151:
                    rawV = requestData(152, 152, true);
                    break;
                case 152:
                    rawW = requestData(153, 153, true);
                    break;
                case 153:
                    rawX = requestData(154, 154, true);
                    break;
                case 154:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    bodyStyle = LTRadioSalesCodeJNI(rawU);
                    modelYear = LtHfmCountryJNI(rawV);
                    region = LtSARJNI(rawW);
                    extraInfo = LtSAR1JNI(rawX, rawZ);
                    writeReport();
                    break;
                // Steps 160–161 read only rawU and rawZ; rawV, rawW and rawX keep whatever earlier
                // steps left in them.
                case 160:
                    rawU = requestData(161, 161, true);
                    break;
                case 161:
                    rawZ = requestData(0, 0, true);
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    bodyStyle = LTRadioSalesCodeJNI(rawU);
                    modelYear = LtHfmCountryJNI(rawV);
                    region = LtSARJNI(rawW);
                    extraInfo = LtSAR1JNI(rawX, rawZ);
                    writeReport();
                    break;
                case 200:
                    // nextCommand is 0 so requestData sends nothing. The next fault request is
                    // built below with faultIndex + 1. faultIndex is static and is cleared here,
                    // by scan type 1 and by reset().
                    rawZ = requestData(200, 0, true);
                    // A short reply keeps the loop in step 200 until a usable reply arrives or the
                    // poll limit triggers a timeout.
                    if (rawZ.length() <= 7) {
                        break;
                    }
                    faultLog = faultLog + DDFaultReadVigaJNI(rawZ, faultIndex);
                    // The reply is cleared before the next request so the same reply is not
                    // decoded again on the next tick.
                    connection.clearResponses();
                    SystemClock.sleep(100L);
                    errorCount = 0;
                    pollTicks = 0;
                    ++faultIndex;
                    String nextRequest = DDFaultReadJNI(200, ddParam, faultIndex);
                    // A request longer than seven characters means there is another fault index to
                    // read, so the step stays at 200.
                    if (nextRequest.length() > 7) {
                        lastCommand = 200;
                        currentStep = 200;
                        connection.sendCommand(nextRequest);
                        break;
                    }
                    // No further request: currentStep 0 sends the loop to the default case, which
                    // calls reset on the next tick.
                    faultIndex = 0;
                    lastCommand = 0;
                    currentStep = 0;
                    reporter.sendPwcOn();
                    faultCodes = faultLog.split(";");
                    // The length test is needed because splitting an empty string yields one empty
                    // element, which would otherwise be sent as a fault; split also drops empty
                    // pieces after a final ';'.
                    if (faultLog.length() > 0) {
                        for (String s : faultCodes) {
                            reporter.sendFaults(s, "", "");
                        }
                    } else {
                        reporter.sendFaults("No fault codes", "", "");
                    }
                    faultLog = "";
                    break;
                // Steps 300–304, and 500–506 for ABS, send the setup for fault reading and end by
                // sending 200, which enters the fault loop.
                case 300:
                    sendCommandWithRetry(301, true, false, 0);
                    break;
                case 301:
                    sendCommandWithRetry(302, true, false, 0);
                    break;
                case 302:
                    sendCommandWithRetry(303, false, true, 0);
                    break;
                case 303:
                    sendCommandWithRetry(304, true, false, 0);
                    break;
                case 304:
                    sendCommandWithRetry(200, true, false, 0);
                    break;
                // Steps 400–408 alternate OK-checked commands with ones retried on 0x7F replies;
                // step 405 keeps one reply for the final result.
                case 400:
                    sendCommandWithRetry(401, true, false, 0);
                    break;
                case 401:
                    sendCommandWithRetry(402, false, true, 0);
                    break;
                case 402:
                    sendCommandWithRetry(403, true, false, 0);
                    break;
                case 403:
                    sendCommandWithRetry(404, false, true, 0);
                    break;
                case 404:
                    sendCommandWithRetry(405, true, false, 0);
                    break;
                case 405:
                    if (connection.isPromptSeen()) {
                        if (!connection.isErrorSeen()
                                && connection.getResponseCount() > 1) {
                            // This step reads the second response rather than the last and keeps
                            // it in rawV, which step 408 passes to sendAbspf.
                            String data = connection.getSecondResponse();

                            if (Kas7FJNI(data) == '\u007F') {
                                retryCount = retryCount == 0 ? 20 : retryCount - 1;
                                SystemClock.sleep(500L);
                            } else {
                                retryCount = 1;
                            }

                            if (retryCount == 1) {
                                retryCount = 0;
                                rawV = data;
                                startCommand(406, 406);
                                if (logEnabled) {
                                    reporter.sendProgressText(String.valueOf(406));
                                }
                            } else {
                                if (logEnabled) {
                                    reporter.sendProgressText(lastCommand + " " + pollTicks + " " + retryCount);
                                }
                                connection.clearResponses();
                                SystemClock.sleep(20L);
                                connection.sendCommand(DDFaultReadJNI(lastCommand, ddParam, faultIndex));
                                pollTicks = 0;
                            }
                        } else {
                            handleTimeout();
                        }
                    }
                    break;
                case 406:
                    sendCommandWithRetry(407, true, false, 0);
                    break;
                case 407:
                    sendCommandWithRetry(408, false, true, 0);
                    break;
                case 408:
                    if (connection.isPromptSeen()) {
                        // On OK without an error, the saved rawV goes to sendAbspf and the job
                        // ends; anything else counts as a failure for handleTimeout.
                        if (connection.isOkSeen()
                                && !connection.isErrorSeen()) {
                            rawW = connection.getLastResponse();
                            if (connection.isOkSeen()) {
                                reporter.sendPwcOn();
                                reporter.sendAbspf(rawV);
                                connection.clearResponses();
                                SystemClock.sleep(20L);
                                lastCommand = 0;
                                currentStep = 0;
                                errorCount = 0;
                                pollTicks = 0;
                                reset();
                            } else {
                                handleTimeout();
                            }
                        } else {
                            handleTimeout();
                        }
                    }
                    break;
                // Steps 410–419 run a further command sequence and hand over to step 400 by
                // sending command 400. Type 7 enters at step 412.
                case 410:
                    sendCommandWithRetry(411, true, false, 0);
                    break;
                case 411:
                    sendCommandWithRetry(412, false, true, 0);
                    break;
                case 412:
                    sendCommandWithRetry(413, true, false, 0);
                    break;
                case 413:
                    sendCommandWithRetry(414, false, true, 0);
                    break;
                case 414:
                    sendCommandWithRetry(415, true, false, 0);
                    break;
                case 415:
                    sendCommandWithRetry(416, false, true, 0);
                    break;
                case 416:
                    sendCommandWithRetry(417, false, true, 0);
                    break;
                case 417:
                    sendCommandWithRetry(418, true, false, 0);
                    break;
                case 418:
                    sendCommandWithRetry(419, false, true, 0);
                    break;
                case 419:
                    sendCommandWithRetry(400, true, false, 0);
                    break;
                // Steps 420–439 send commands 421–440. Steps 425–431 store the replies used at
                // 440: three part pieces, rawZ, rawU, softVerRaw and modelYearRaw.
                case 420:
                    sendCommandWithRetry(421, false, true, 0);
                    break;
                case 421:
                    sendCommandWithRetry(422, false, true, 0);
                    break;
                case 422:
                    sendCommandWithRetry(423, false, true, 0);
                    break;
                case 423:
                    sendCommandWithRetry(424, false, true, 0);
                    break;
                case 424:
                    sendCommandWithRetry(425, false, true, 0);
                    break;
                case 425:
                    partRaw1 = requestData(426, 426, true);
                    break;
                case 426:
                    partRaw2 = requestData(427, 427, true);
                    break;
                case 427:
                    partRaw3 = requestData(428, 428, true);
                    break;
                case 428:
                    rawZ = requestData(429, 429, true);
                    break;
                case 429:
                    rawU = requestData(430, 430, true);
                    break;
                case 430:
                    softVerRaw = requestData(431, 431, true);
                    break;
                case 431:
                    modelYearRaw = requestData(432, 432, true);
                    break;
                case 432:
                    sendCommandWithRetry(433, true, false, 0);
                    break;
                case 433:
                    sendCommandWithRetry(434, false, true, 0);
                    break;
                case 434:
                    sendCommandWithRetry(435, true, false, 0);
                    break;
                case 435:
                    sendCommandWithRetry(436, false, true, 0);
                    break;
                case 436:
                    sendCommandWithRetry(437, true, false, 0);
                    break;
                case 437:
                    sendCommandWithRetry(438, false, true, 0);
                    break;
                case 438:
                    sendCommandWithRetry(439, true, false, 0);
                    break;
                case 439:
                    sendCommandWithRetry(440, false, true, 0);
                    break;
                case 440:
                    // Step 440 requires OK and no error, then decodes the stored replies the same
                    // way ABS step 51 does.
                    if (connection.isPromptSeen()) {
                        if (connection.isOkSeen()
                                && !connection.isErrorSeen()
                                && connection.isOkSeen()) {
                            loadVersionInfo();
                            region = BodyStyleABS2JNI(rawU);
                            extraInfo = BodyStyleABS1JNI(rawZ);
                            softwareVersion = SoftVerJNI(softVerRaw);
                            writeReport();
                        } else {
                            handleTimeout();
                        }
                    }
                    break;
                case 500:
                    sendCommandWithRetry(501, true, false, 0);
                    break;
                case 501:
                    sendCommandWithRetry(502, false, true, 0);
                    break;
                case 502:
                    sendCommandWithRetry(503, true, false, 0);
                    break;
                case 503:
                    // The extra 1000 ms makes the pause before command 504 last 1100 ms; step 506
                    // likewise waits 2100 ms before sending 200.
                    sendCommandWithRetry(504, false, true, 1000);
                    break;
                case 504:
                    sendCommandWithRetry(505, true, false, 0);
                    break;
                case 505:
                    sendCommandWithRetry(506, false, true, 0);
                    break;
                case 506:
                    sendCommandWithRetry(200, true, false, 2000);
                    break;
                default:
                    // no step in progress: stop the thread
                    reset();
                    break;
            }
            // pollTicks is reset on every send, so it counts only ticks spent waiting on one
            // command.
            ++pollTicks;

            // Example: 301 ticks of at least 20 ms each, over six seconds without a send, trigger
            // a resend of lastCommand or, on the fifth failure, the end of the job.
            if (pollTicks > 300) {
                pollTicks = 0;
                handleTimeout();
            }

            SystemClock.sleep(20L);
        }
    }
}
