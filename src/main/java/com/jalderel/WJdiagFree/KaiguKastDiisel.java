/*
 * Talks to a module over the shared BT connection as a step machine: the constructor maps the type
 * to a starting step, sends that request through sndRq and starts the thread. run polls every 20
 * ms, and each step either chains the next request through sndRqNext once a prompt arrives, or
 * decodes the final answer with the native helpers and reports it through messageSender. retry
 * resends lastRequest on errors or after a timeout, and resetAll ends the loop. Types map to these
 * paths: 1 reads fault codes at step 7, 2 runs steps 1 to 6, then 10 and 11 for identification, 3
 * runs 20 then 7, 4 runs 30 then 31, and 5 runs a single live-data read at step 40.
 */
package com.jalderel.WJdiagFree;

import android.os.SystemClock;

/**
 * Runs one request sequence on its own thread, moving from step to step until resetAll clears
 * running, which is each instance's own. The step and counter fields are static, so
 * every instance shares them, and the constructor resets them before the first request goes out.
 */
class KaiguKastDiisel extends Thread
{
    static {
        // The static block loads the library before any constructor runs, so every native method
        // declared at the end of the class can be called.
        System.loadLibrary("native-lib");
    }

    /**
     * Each instance has its own flag. run sets it true, and only resetAll clears it.
     */
    private boolean running = true;
    private static int id = 0;
    private static int step = 0;
    /**
     * pollTicks counts loop passes since the last send or resend. sndRqNext, retry and the
     * hand-off in step 10 all set it back to 0.
     */
    private static int pollTicks = 0;
    private static int errorCount = 0;
    /**
     * lastRequest is the request number that retry resends. sndRq, sndRqNext and step 10 each set
     * it to the number they have just sent.
     */
    private static int lastRequest = 0;
    private static boolean debug = false;
    /**
     * pid goes into GearBoxFaultReadDiiselJNI with every request number. LiveData passes a group
     * key here.
     */
    private static String pid = "";

    private MessageSender messageSender = null;
    private BT connection = null;
    /**
     * vin keeps the value decoded in step 10 until step 11 reports it. It is an instance field, so
     * other instances never see it.
     */
    private String vin = "";

    KaiguKastDiisel(int type, boolean debug, BT connection, MessageSender messageSender, String pid)
    {
        // id is read only by the branch below, and resetAll clears it.
        id = type;
        KaiguKastDiisel.debug = debug;
        this.connection = connection;
        this.messageSender = messageSender;
        KaiguKastDiisel.pid = pid;
        // The shared counters are cleared, so counts left by an earlier instance cannot cause an
        // early resend or an early give-up.
        pollTicks = 0;
        errorCount = 0;
        lastRequest = 0;
        vin = "";
        int startingStep;

        // The type picks the starting step. For example, type 2 starts at 1 and walks
        // 1→2→3→4→5→6→10→11, while type 3 starts at 20 and then goes to 7.
        if (id == 1) { startingStep = 7; }
        else if (id == 2) { startingStep = 1; }
        else if (id == 3) { startingStep = 20; }
        else if (id == 4) {
            // Types 4 and 5 go on only if the native check returns 13. Otherwise resetAll runs and
            // the constructor returns before any request is sent or the thread is started.
            if (KasLubanJNI() != 13) { resetAll(); return; }
            startingStep = 30;
        }
        else if (id == 5) {
            if (KasLubanJNI() != 13) { resetAll(); return; }
            startingStep = 40;
        }
        else { resetAll(); return; }

        // The first request goes out and step is set before start, so run finds a valid step on
        // its first pass.
        sndRq(startingStep);
        this.start();
    }


    @Override
    public void run()
    {

        String r;

        // run is reached only when the constructor got as far as start.
        running = true;


        while (running)
        {
            // step is static, so if another instance runs resetAll, this loop sees step 0 and
            // stops through the default branch.
            switch (step)
            {
                case 1:
                    // The chain steps do nothing until a prompt is seen. needOk is false for 1, 5,
                    // 6, 20 and 30. Steps 2, 3 and 4 also need an OK reply.
                    sndRqNext(2, false);
                    break;
                case 2:
                    sndRqNext(3, true);
                    break;
                case 3:
                    sndRqNext(4, true);
                    break;
                case 4:
                    sndRqNext(5, true);
                    break;
                case 5:
                    sndRqNext(6, false);
                    break;
                case 6:
                    sndRqNext(10, false);
                    break;
                case 20:
                    sndRqNext(7, false);
                    break;
                case 30:
                    sndRqNext(31, false);
                    break;

                case 7: // fault codes
                    // Until a prompt is seen, the case only breaks and pollTicks keeps growing.
                    if (connection.isPromptSeen() == true)
                    {
                        // The step needs at least two responses and no error. A prompt that
                        // arrives with an error, or with fewer responses, leads to a resend.
                        if (connection.isErrorSeen() == false  && connection.getResponseCount() > 1)
                        {
                            r = connection.getLastResponse();
                            // An answer of 4 characters or fewer is neither decoded nor retried at
                            // once. The loop keeps polling until the timeout in run resends it.
                            if (r.length() > 4)
                            {
                                String words[] = r.split(" ");
                                messageSender.sendPwcOn();
                                // More than four words means at least one code. With 8 words, fc=2
                                // reads words 2 and 3, fc=5 reads words 5 and 6, and at fc=8 the
                                // check 11 > 8 stops the loop, giving two codes.
                                if (words.length > 4)
                                {
                                    // each code takes three words, the first two of them form the number
                                    int fc = 2;
                                    while (fc < 100)
                                    {
                                        if (fc + 3 > words.length) { break; }
                                        String c = "P" + words[fc] + words[fc + 1];
                                        // Each assembled code goes to the native lookup, and the
                                        // text it returns is sent alongside the code.
                                        String fLisa = GearBoxFaultDiiselJNI(c);
                                        messageSender.sendFaults(c, fLisa,"");
                                        fc += 3;
                                    }
                                }
                                else
                                {
                                    messageSender.sendFaults("No fault codes", "", "");
                                }
                                connection.clearResponses();
                                SystemClock.sleep(20);
                                // After resetAll, the pass still finishes with the tick count and
                                // the sleep, and the while check then ends the thread.
                                resetAll();
                            }
                        }
                        else { retry(); }
                    }
                    break;

                case 10:
                    if (connection.isPromptSeen() == true)
                    {
                        if (connection.isErrorSeen() == false  && connection.getResponseCount() > 1)
                        {
                            r = connection.getLastResponse();
                            // Shorter answers wait for the timeout resend, just as in step 7.
                            if (r.length() > 20)
                            {
                                vin = VindekooderJNI(r);
                                connection.clearResponses();
                                SystemClock.sleep(20);
                                // step++ turns 10 into 11. Request 11 is sent here directly
                                // rather than through sndRqNext, so lastRequest is set to 11 first
                                // for retry to resend the right request.
                                step++;
                                errorCount = 0;
                                pollTicks = 0;
                                lastRequest = 11;
                                // The command comes from the same native builder as every other
                                // request, so pid stays part of it.
                                connection.sendCommand(GearBoxFaultReadDiiselJNI(11, pid));
                            }
                        }
                        else { retry(); }
                    }
                    break;
                case 11:
                    if (connection.isPromptSeen() == true)
                    {
                        if (connection.isErrorSeen() == false  && connection.getResponseCount() > 1)
                        {
                            r = connection.getLastResponse();
                            if (r.length() > 20)
                            {

                                // All three values are decoded from the same step-11 answer. They
                                // are concatenated into the labels exactly as returned.
                                String P = PartJNI(r);
                                String H = HwJNI(r);
                                String S = SwJNI(r);

                                messageSender.sendPwcOn();
                                messageSender.sendCarDetect("KaiguKastDiisel");
                                messageSender.sendCarInfo("", "Part: " + P,"Sw: 200" + S + " Year","Hw: 200" + H + " Year","VIN: " + vin,"");
                                connection.clearResponses();
                                SystemClock.sleep(20);
                                resetAll();
                            }
                        }
                        else { retry(); }
                    }
                    break;

                case 31:
                    if (connection.isPromptSeen() == true)
                    {
                        if (connection.isErrorSeen() == false  && connection.getResponseCount() > 1)
                        {
                            r = connection.getLastResponse();
                            // Step 31 decodes only answers longer than 80 characters. Shorter ones
                            // wait for the timeout resend.
                            if (r.length() > 80)
                            {

                                messageSender.sendLongFaultLines(" ", " ");

                                // Every value below is decoded separately from the same answer r
                                // and sent in a fixed order, framed by the blank lines at the
                                // start and end.
                                String ERC = ErrorCountJNI(r);
                                String WC = WcJNI(r);
                                String DC = DcJNI(r);

                                messageSender.sendPwcOn();
                                messageSender.sendLongFaults("Error counter: " + ERC, "Warm Cycle: " + WC, "Drive Cycle: " + DC);

                                String SLP = FaultLisaSLPJNI(r);
                                messageSender.sendLongFaultLines("SLP", SLP);

                                String PIS = FaultLisaPISJNI(r);
                                messageSender.sendLongFaultLines("Park Interlock Solenoid", PIS);

                                String AG = FaultLisaAGJNI(r);
                                messageSender.sendLongFaultLines("Actual Gear", AG);

                                String TG = FaultLisaTGJNI(r);
                                messageSender.sendLongFaultLines("Target Gear", TG);

                                String CG = FaultLisaCGJNI(r);
                                messageSender.sendLongFaultLines("Calculated Gear", CG);

                                String RPM = FaultLisaRpmJNI(r);
                                messageSender.sendLongFaultLines("RPM", RPM);

                                String RPMT = FaultLisaRpmTurbJNI(r);
                                messageSender.sendLongFaultLines("Turbine  RPM", RPMT);

                                String BAT = FaultLisaBatteryJNI(r);
                                messageSender.sendLongFaultLines("Battery", BAT);



                                String KM = FaultLisaKmJNI(r);
                                messageSender.sendLongFaultLines("Mileage", KM);

                                messageSender.sendLongFaultLines(" ", " ");


                                connection.clearResponses();
                                SystemClock.sleep(20);
                                resetAll();
                            }
                        }
                        else { retry(); }
                    }
                    break;

                case 40: // Live data
                {
                    // This is a one-shot read. An error or too few responses sends "?" instead of
                    // being retried. If no prompt arrives, only the timeout in run resends it.
                    if (connection.isPromptSeen() == true) {
                        if (connection.isErrorSeen() == false && connection.getResponseCount() > 1) {
                            r = connection.getLastResponse();
                            messageSender.sendLiveData(r);
                        }
                        else { messageSender.sendLiveData("?"); resetAll(); }

                    }
                    else { break; }
                    // This is reached after either branch, and the thread then ends after one
                    // reported value.
                    connection.clearResponses();
                    SystemClock.sleep(20);
                    resetAll();
                }
                break;
                case 50: // Living data
                {
                    // This step is handled the same way as step 40.
                    if (connection.isPromptSeen() == true) {
                        if (connection.isErrorSeen() == false && connection.getResponseCount() > 1) {
                            r = connection.getLastResponse();
                            messageSender.sendLiveData(r);


                        }
                        else { messageSender.sendLiveData("?"); resetAll(); }

                    }
                    else { break; }
                    connection.clearResponses();
                    SystemClock.sleep(20);
                    resetAll();
                }
                break;

                default:
                {
                    // Any step not listed ends the thread, including the 0 left in the shared step
                    // by resetAll.
                    resetAll();
                }
                break;

            }// end switch
            // pollTicks grows on every pass. With the 20 ms sleep, 300 passes mean at least about
            // 6 s without progress before the last request is resent.
            pollTicks++;
            // Some insurance stuff if things go bad
            if (pollTicks > 300)
            {
                pollTicks = 0;
                // A timeout resend also counts toward errorCount, so five timeouts in a row end
                // the thread.
                retry();
            }
            SystemClock.sleep(20);
        } // end while
    } // end thread run

    /**
     * errorCount counts resends of lastRequest, so up to four resends happen. The fifth failure in
     * a row gives up and ends the thread. Any step that moves on sets errorCount back to 0.
     */
    private void retry()
    {
        errorCount++;
        // Giving up turns pwc on, shows a toast and stops the loop, without sending anything more.
        if (errorCount >= 5) {messageSender.sendPwcOn(); messageSender.sendLongToast("No answer/error from ELM"); resetAll(); }
        else
        {
            // The debug text shows lastRequest, pollTicks and errorCount, in that order.
            if (debug == true) { messageSender.sendProgressText(lastRequest + " " + pollTicks + " " + errorCount); }
            // Responses are cleared before the resend, as in the other senders, so the next checks
            // look at what follows this command.
            connection.clearResponses();
            SystemClock.sleep(20);
            connection.sendCommand(GearBoxFaultReadDiiselJNI(lastRequest, pid));
            // The timeout count restarts from this resend.
            pollTicks = 0;
        }
    }

    /**
     * sndRq sends right away, without waiting for a prompt, and is used only by the constructor.
     * It leaves errorCount alone because the constructor has just cleared it.
     */
    private void sndRq(int i)
    {
        connection.clearResponses();
        if (debug == true) { messageSender.sendProgressText(String.valueOf(i)); }
        SystemClock.sleep(20);
        lastRequest = i;
        connection.sendCommand(GearBoxFaultReadDiiselJNI(i, pid));
        step = i;
    }

    private void sndRqNext(int i, boolean needOk)
    {
        // Without a prompt, sndRqNext returns and leaves step unchanged, so the same step is
        // checked again on the next pass.
        if (connection.isPromptSeen() == true)
        {
            if ((connection.isOkSeen() == false && needOk) || connection.isErrorSeen() == true)
            {
                // On failure it resends lastRequest, which is the previous request, not i.
                retry();
            }
            else
            {
                connection.clearResponses();
                if (debug == true) { messageSender.sendProgressText(String.valueOf(i)); }
                SystemClock.sleep(20);
                connection.sendCommand(GearBoxFaultReadDiiselJNI(i, pid));
                lastRequest = i;
                step = i;
                // Moving on restarts both counters, so each step gets its own four resends and its
                // own timeout.
                errorCount = 0;
                pollTicks = 0;
            }
        }
    }

    /**
     * The loop ends after the current pass. id and step are cleared because they are static and
     * the next instance sees them.
     */
    private void resetAll()
    {
        id = 0;
        step = 0;
        running = false;
        SystemClock.sleep(10);
    }


    /**
     * The constructor accepts types 4 and 5 only when this returns 13.
     */
    public native int KasLubanJNI();

    public native String SwJNI(String s);

    public native String HwJNI(String s);

    public native String PartJNI(String s);

    public native String VindekooderJNI(String s);

    /**
     * Every send goes through this method. It turns a request number and the pid into the command
     * string.
     */
    public native String GearBoxFaultReadDiiselJNI(int id, String s);

    public native String GearBoxFaultDiiselJNI(String s);

    public native String ErrorCountJNI(String s);

    public native String WcJNI(String s);

    public native String DcJNI(String s);

    public native String FaultLisaSLPJNI(String s);

    public native String FaultLisaPISJNI(String s);

    public native String FaultLisaAGJNI(String s);

    public native String FaultLisaTGJNI(String s);

    public native String FaultLisaCGJNI(String s);

    public native String FaultLisaRpmJNI(String s);

    public native String FaultLisaRpmTurbJNI(String s);

    public native String FaultLisaBatteryJNI(String s);

    public native String FaultLisaKmJNI(String s);






}  // end class
