/*
 * Packages UI updates as Android Message objects and queues them on the one Handler given at
 * construction. Each send method takes a pooled Message with a fixed integer what code and fills a
 * new Bundle with string values under fixed keys. It then posts the message with sendMessage, so
 * delivery happens later on the handler's Looper thread. The receiver must switch on the what code
 * and read the same keys, so changing a code or key here needs the matching change where the
 * messages are handled.
 */
package com.jalderel.WJdiagFree;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class MessageSender {
    /**
     * Every send method dereferences this handler, so constructing with null makes each call throw
     * NullPointerException.
     */
    private Handler handler = null;
    private Context context;


    MessageSender(Context context, Handler handler) {

        this.context = context;
        this.handler = handler;
    }

    void sendAbi() {
        // obtainMessage(4) recycles a Message from the global pool with its target already set to
        // this handler, so sendMessage needs no further setup.
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        // The value is a fixed string and callers pass nothing, so this message is a signal
        // carrying a constant payload.
        bundle.putString("abi", "suva");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendToast(String toasts) {
        // Code 1 carries the text under "toasts"; sendLongToast uses code 2 and key "toastl", so
        // the two reach the receiver as separate cases.
        Message msg = handler.obtainMessage(1);
        Bundle bundle = new Bundle();
        bundle.putString("toasts", toasts);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendStartFault(String startlfault1, String startlfault2) {
        // Code 13 with two strings; ShowFaultCodes passes the formatted code prefix as the first
        // and a category tag as the second.
        Message msg = handler.obtainMessage(13);
        Bundle bundle = new Bundle();
        bundle.putString("startlfault1", startlfault1);
        bundle.putString("startlfault2", startlfault2);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendFaults(String fault1, String fault2, String fault3) {
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("fault1", fault1);
        bundle.putString("fault2", fault2);
        bundle.putString("fault3", fault3);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendCarInfo(String car1, String car2, String car3, String car4, String car5, String car6) {
        // The six values go under keys car1 to car6 in argument order; Bundle.putString stores a
        // null argument as null, so the receiver must handle it.
        Message msg = handler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putString("car1", car1);
        bundle.putString("car2", car2);
        bundle.putString("car3", car3);
        bundle.putString("car4", car4);
        bundle.putString("car5", car5);
        bundle.putString("car6", car6);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendPwcOn() {
        // sendPwcOn and sendPwcOff both put " " under "pwc" and differ only by code 7 versus 8, so
        // only the code distinguishes them.
        Message msg = handler.obtainMessage(7);
        Bundle bundle = new Bundle();
        bundle.putString("pwc"," ");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendLongToast(String toastl) {
        Message msg = handler.obtainMessage(2);
        Bundle bundle = new Bundle();
        bundle.putString("toastl", toastl);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendLongFaultLines(String lfaultl1, String lfaultl2) {
        Message msg = handler.obtainMessage(14);
        Bundle bundle = new Bundle();
        bundle.putString("lfaultl1", lfaultl1);
        bundle.putString("lfaultl2", lfaultl2);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendLongFaults(String lfault1, String lfault2, String lfault3) {
        Message msg = handler.obtainMessage(12);
        Bundle bundle = new Bundle();
        bundle.putString("lfault1", lfault1);
        bundle.putString("lfault2", lfault2);
        bundle.putString("lfault3", lfault3);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendModuleId() {
    // Like sendAbi, this sends a constant " " value, here under its own key with code 16; the code
    // is what the receiver acts on.
    Message msg = handler.obtainMessage(16);
    Bundle bundle = new Bundle();
    bundle.putString("lubamoodulid", " ");
    msg.setData(bundle);
    handler.sendMessage(msg);
}

    void sendProgressText(String progresstxt) {
        Message msg = handler.obtainMessage(10);
        Bundle bundle = new Bundle();
        bundle.putString("progresstxt", progresstxt);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendDebug(String debug1, String debug2) {
        // Code 22 carries two strings under the short keys "deb1" and "deb2", which differ from
        // the parameter names.
        Message msg = handler.obtainMessage(22);
        Bundle bundle = new Bundle();
        bundle.putString("deb1", debug1);
        bundle.putString("deb2", debug2);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendMaxValues(String maximumvalues, String maximumvalues2, String maximumvalues3) {
        // The three values travel together in one message with code 20, so the receiver gets all
        // of them at once.
        Message msg = handler.obtainMessage(20);
        Bundle bundle = new Bundle();
        bundle.putString("maximumvalues", maximumvalues);
        bundle.putString("maximumvalues2", maximumvalues2);
        bundle.putString("maximumvalues3", maximumvalues3);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendPwcOff() {
        Message msg = handler.obtainMessage(8);
        Bundle bundle = new Bundle();
        bundle.putString("pwc"," ");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendCarDetect(String cardetect) {
        Message msg = handler.obtainMessage(11);
        Bundle bundle = new Bundle();
        bundle.putString("cardetect", cardetect);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendMootorDieselTests() {
        Message msg = handler.obtainMessage(17);
        Bundle bundle = new Bundle();
        bundle.putString("mootordieseltests"," ");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendLiveData(String livedata) {
        Message msg = handler.obtainMessage(15);
        Bundle bundle = new Bundle();
        bundle.putString("livedata", livedata);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendMootorDieselResults(String mootordieselteststulem) {
        Message msg = handler.obtainMessage(18);
        Bundle bundle = new Bundle();
        bundle.putString("mootordieselteststulem", mootordieselteststulem);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendMootorDieselTestsIl(String mootordieseltestsil) {
        Message msg = handler.obtainMessage(19);
        Bundle bundle = new Bundle();
        bundle.putString("mootordieseltestsil", mootordieseltestsil);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendAbspf(String abspf) {
    // Code 21 completes twenty distinct codes in this class; no two send methods share a code, so
    // a new method needs an unused one.
    Message msg = handler.obtainMessage(21);
    Bundle bundle = new Bundle();
    bundle.putString("abspf", abspf);
    msg.setData(bundle);
    handler.sendMessage(msg);
}
}
