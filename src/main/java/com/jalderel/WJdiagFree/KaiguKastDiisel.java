package com.jalderel.WJdiagFree;

import android.os.SystemClock;

/**
 * Runs one request sequence on its own thread, moving through the steps held in rCnt until
 * resetAll clears myFlag, which is each instance's own. The step and counter fields are static, so
 * every instance shares them, and the constructor resets them before the first request goes out.
 */
class KaiguKastDiisel extends Thread
{
    static {
        System.loadLibrary("native-lib");
    }

    private boolean myFlag = true;
    private static int id = 0;
    private static int rCnt = 0;
    private static int nCnt = 0;
    private static int vCnt = 0;
    private static int lastr = 0;
    private static boolean debug = false;
    private static String s_EHC = "";

    private MessageSender myAct = null;
    private BT myObd = null;
    private String vin = "";

    /**
     * type picks the sequence: 1 starts at step 7; 2 runs 1 to 6, then 10 and 11; 3 runs 20, then
     * 7; 4 runs 30, then 31; 5 is the single step 40. Any other type sends nothing and never
     * starts the thread. So do types 4 and 5 when KasLubanJNI does not return 13.
     */
    KaiguKastDiisel(int type, boolean deb, BT passed_obd, MessageSender act, String EHC)
    {
        id = type;
        debug = deb;
        myObd = passed_obd;
        myAct = act;
        s_EHC = EHC;
        nCnt = 0;
        vCnt = 0;
        lastr = 0;
        vin = "";
        int startingStep;

        if (id == 1) { startingStep = 7; }
        else if (id == 2) { startingStep = 1; }
        else if (id == 3) { startingStep = 20; }
        else if (id == 4) {
            if (KasLubanJNI() != 13) { resetAll(); return; }
            startingStep = 30;
        }
        else if (id == 5) {
            if (KasLubanJNI() != 13) { resetAll(); return; }
            startingStep = 40;
        }
        else { resetAll(); return; }

        // The first request goes out and rCnt is set before start, so run finds a valid step on
        // its first pass.
        sndRq(startingStep);
        this.start();
    }


    @Override
    public void run()
    {

        String r;

        myFlag = true;


        while (myFlag == true)
        {
            switch (rCnt)
            {
                case 1:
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
                    if (myObd.isPromptSeen() == true)
                    {
                        // Fewer than two responses, or an error, counts as a failed attempt. An
                        // error-free reply that is still too short only waits for a later pass.
                        if (myObd.isErrorSeen() == false  && myObd.getResponseCount() > 1)
                        {
                            r = myObd.getLastResponse();
                            if (r.length() > 4)
                            {
                                String sp[] = r.split(" ");
                                myAct.sendPwcOn();
                                if (sp.length > 4)
                                {
                                    // each code takes three words, the first two of them form the number
                                    int fc = 2;
                                    // fc runs 2, 5, ..., 98, so at most 33 codes are read from one
                                    // reply. Example: "43 01 01 23 00" splits into five words and
                                    // gives the single code P0123.
                                    while (fc < 100)
                                    {
                                        if (fc + 3 > sp.length) { break; }
                                        String c = "P" + sp[fc] + sp[fc + 1];
                                        String fLisa = GearBoxFaultDiiselJNI(c);
                                        myAct.sendFaults(c, fLisa,"");
                                        fc += 3;
                                    }
                                }
                                else
                                {
                                    myAct.sendFaults("No fault codes", "", "");
                                }
                                myObd.clearResponses();
                                SystemClock.sleep(20);
                                resetAll();
                            }
                        }
                        else { retry(); }
                    }
                    break;

                case 10:
                    if (myObd.isPromptSeen() == true)
                    {
                        if (myObd.isErrorSeen() == false  && myObd.getResponseCount() > 1)
                        {
                            r = myObd.getLastResponse();
                            // Replies of 20 characters or fewer are treated as incomplete and
                            // polling continues.
                            if (r.length() > 20)
                            {
                                vin = VindekooderJNI(r);
                                myObd.clearResponses();
                                SystemClock.sleep(20);
                                // rCnt++ turns 10 into 11. Request 11 is sent here directly rather
                                // than through sndRqNext, so lastr is set to 11 first for retry to
                                // resend the right request.
                                rCnt++;
                                vCnt = 0;
                                nCnt = 0;
                                lastr = 11;
                                myObd.sendCommand(GearBoxFaultReadDiiselJNI(11, s_EHC));
                            }
                        }
                        else { retry(); }
                    }
                    break;
                case 11:
                    if (myObd.isPromptSeen() == true)
                    {
                        if (myObd.isErrorSeen() == false  && myObd.getResponseCount() > 1)
                        {
                            r = myObd.getLastResponse();
                            if (r.length() > 20)
                            {

                                String P = PartJNI(r);
                                String H = HwJNI(r);
                                String S = SwJNI(r);

                                myAct.sendPwcOn();
                                myAct.sendCarDetect("KaiguKastDiisel");
                                // The prefix is joined as text: an S of "3" shows as "Sw: 2003".
                                myAct.sendCarInfo("", "Part: " + P,"Sw: 200" + S + " Year","Hw: 200" + H + " Year","VIN: " + vin,"");
                                myObd.clearResponses();
                                SystemClock.sleep(20);
                                resetAll();
                            }
                        }
                        else { retry(); }
                    }
                    break;

                case 31:
                    if (myObd.isPromptSeen() == true)
                    {
                        if (myObd.isErrorSeen() == false  && myObd.getResponseCount() > 1)
                        {
                            r = myObd.getLastResponse();
                            if (r.length() > 80)
                            {

                                myAct.sendLongFaultLines(" ", " ");

                                String ERC = ErrorCountJNI(r);
                                String WC = WcJNI(r);
                                String DC = DcJNI(r);

                                myAct.sendPwcOn();
                                myAct.sendLongFaults("Error counter: " + ERC, "Warm Cycle: " + WC, "Drive Cycle: " + DC);

                                String SLP = FaultLisaSLPJNI(r);
                                myAct.sendLongFaultLines("SLP", SLP);

                                String PIS = FaultLisaPISJNI(r);
                                myAct.sendLongFaultLines("Park Interlock Solenoid", PIS);

                                String AG = FaultLisaAGJNI(r);
                                myAct.sendLongFaultLines("Actual Gear", AG);

                                String TG = FaultLisaTGJNI(r);
                                myAct.sendLongFaultLines("Target Gear", TG);

                                String CG = FaultLisaCGJNI(r);
                                myAct.sendLongFaultLines("Calculated Gear", CG);

                                String RPM = FaultLisaRpmJNI(r);
                                myAct.sendLongFaultLines("RPM", RPM);

                                String RPMT = FaultLisaRpmTurbJNI(r);
                                myAct.sendLongFaultLines("Turbine  RPM", RPMT);

                                String BAT = FaultLisaBatteryJNI(r);
                                myAct.sendLongFaultLines("Battery", BAT);



                                String KM = FaultLisaKmJNI(r);
                                myAct.sendLongFaultLines("Mileage", KM);

                                myAct.sendLongFaultLines(" ", " ");


                                myObd.clearResponses();
                                SystemClock.sleep(20);
                                resetAll();
                            }
                        }
                        else { retry(); }
                    }
                    break;

                // Without the prompt the step keeps waiting. Otherwise it ends after one reply,
                // sending "?" when that reply failed.
                case 40: // Live data
                {
                    if (myObd.isPromptSeen() == true) {
                        if (myObd.isErrorSeen() == false && myObd.getResponseCount() > 1) {
                            r = myObd.getLastResponse();
                            myAct.sendLiveData(r);
                        }
                        else { myAct.sendLiveData("?"); resetAll(); }

                    }
                    else { break; }
                    myObd.clearResponses();
                    SystemClock.sleep(20);
                    resetAll();
                }
                break;
                case 50: // Living data
                {
                    if (myObd.isPromptSeen() == true) {
                        if (myObd.isErrorSeen() == false && myObd.getResponseCount() > 1) {
                            r = myObd.getLastResponse();
                            myAct.sendLiveData(r);


                        }
                        else { myAct.sendLiveData("?"); resetAll(); }

                    }
                    else { break; }
                    myObd.clearResponses();
                    SystemClock.sleep(20);
                    resetAll();
                }
                break;

                default:
                {
                    resetAll();
                }
                break;

            }// end switch
            // nCnt grows on every pass. With the 20 ms sleep, 300 passes mean at least about 6 s
            // without progress before the last request is resent.
            nCnt++;
            // Some insurance stuff if things go bad
            if (nCnt > 300)
            {
                nCnt = 0;
                retry();
            }
            SystemClock.sleep(20);
        } // end while
    } // end thread run

    /**
     * vCnt counts resends of lastr, so up to four resends happen. The fifth failure in a row gives
     * up and ends the thread. Any step that moves on sets vCnt back to 0.
     */
    private void retry()
    {
        vCnt++;
        if (vCnt >= 5) {myAct.sendPwcOn(); myAct.sendLongToast("No answer/error from ELM"); resetAll(); }
        else
        {
            if (debug == true) { myAct.sendProgressText(String.valueOf(lastr) + " " + String.valueOf(nCnt) + " " + String.valueOf(vCnt)); }
            myObd.clearResponses();
            SystemClock.sleep(20);
            myObd.sendCommand(GearBoxFaultReadDiiselJNI(lastr, s_EHC));
            // The resent request gets a full 300 passes before the guard fires again.
            nCnt = 0;
        }
    }

    /**
     * Request i becomes both the current step and the request that retry resends.
     */
    private void sndRq(int i)
    {
        myObd.clearResponses();
        if (debug == true) { myAct.sendProgressText(String.valueOf(i)); }
        SystemClock.sleep(20);
        lastr = i;
        myObd.sendCommand(GearBoxFaultReadDiiselJNI(i, s_EHC));
        rCnt = i;
    }

    private void sndRqNext(int i, boolean needOk)
    {
        if (myObd.isPromptSeen() == true)
        {
            // The OK check applies only when needOk is set. An error fails the step either way.
            if ((myObd.isOkSeen() == false && needOk) || myObd.isErrorSeen() == true)
            {
                retry();
            }
            else
            {
                myObd.clearResponses();
                if (debug == true) { myAct.sendProgressText(String.valueOf(i)); }
                SystemClock.sleep(20);
                myObd.sendCommand(GearBoxFaultReadDiiselJNI(i, s_EHC));
                lastr = i;
                rCnt = i;
                vCnt = 0;
                nCnt = 0;
            }
        }
    }

    /**
     * The loop ends after the current pass. id and rCnt are cleared because they are static and
     * the next instance sees them.
     */
    private void resetAll()
    {
        id = 0;
        rCnt = 0;
        myFlag = false;
        SystemClock.sleep(10);
    }


    public native int KasLubanJNI();

    public native String SwJNI(String s);

    public native String HwJNI(String s);

    public native String PartJNI(String s);

    public native String VindekooderJNI(String s);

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
