package com.jalderel.WJdiagFree;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Each send wraps one event in a Message with a fixed what code and a Bundle of strings. The
 * Handler tells events apart by the code and reads values by key, so codes and keys must match on
 * its side. Codes in use are 1, 2, 4 to 8 and 10 to 22, and a new event needs an unused one. Null
 * arguments are stored as null values.
 */
class MessageSender {
    private Handler handler = null;
    private Context context;


    /**
     * handler must be non-null, because every send method calls it.
     */
    MessageSender(Context context, Handler handler) {

        this.context = context;
        this.handler = handler;
    }

    void sendAbi() {
        // sendMessage only queues the message. The Handler processes it later on its own Looper's
        // thread, so the caller does not wait.
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        // The payload is constant. Only what code 4 distinguishes this event.
        bundle.putString("abi", "suva");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendToast(java.lang.String toasts) {
        Message msg = handler.obtainMessage(1);
        Bundle bundle = new Bundle();
        bundle.putString("toasts", toasts);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendStartFault(java.lang.String startlfault1, java.lang.String startfault2) {
        // The second argument goes under the key "startlfault2", not under its parameter name.
        Message msg = handler.obtainMessage(13);
        Bundle bundle = new Bundle();
        bundle.putString("startlfault1", startlfault1);
        bundle.putString("startlfault2", startfault2);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendFaults(java.lang.String fault1, java.lang.String fault2, java.lang.String fault3) {
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("fault1", fault1);
        bundle.putString("fault2", fault2);
        bundle.putString("fault3", fault3);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendCarInfo(java.lang.String car1, java.lang.String car2, java.lang.String car3, java.lang.String car4, java.lang.String car5, java.lang.String car6) {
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
        Message msg = handler.obtainMessage(7);
        Bundle bundle = new Bundle();
        // sendPwcOn and sendPwcOff share the key "pwc" and a placeholder value. Only the codes 7
        // and 8 tell them apart.
        bundle.putString("pwc"," ");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendLongToast(java.lang.String toastl) {
        Message msg = handler.obtainMessage(2);
        Bundle bundle = new Bundle();
        bundle.putString("toastl", toastl);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendLongFaultLines(java.lang.String lfaultl1, java.lang.String lfaultl2) {
        Message msg = handler.obtainMessage(14);
        Bundle bundle = new Bundle();
        bundle.putString("lfaultl1", lfaultl1);
        bundle.putString("lfaultl2", lfaultl2);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendLongFaults(java.lang.String lfault1, java.lang.String lfault2, java.lang.String lfault3) {
        Message msg = handler.obtainMessage(12);
        Bundle bundle = new Bundle();
        bundle.putString("lfault1", lfault1);
        bundle.putString("lfault2", lfault2);
        bundle.putString("lfault3", lfault3);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendModuleId() {
    Message msg = handler.obtainMessage(16);
    Bundle bundle = new Bundle();
    // Placeholder value. The receiver acts on what code 16.
    bundle.putString("lubamoodulid", " ");
    msg.setData(bundle);
    handler.sendMessage(msg);
}

    void sendProgressText(java.lang.String progesstxt) {
        Message msg = handler.obtainMessage(10);
        Bundle bundle = new Bundle();
        // The key is spelled "progresstxt", unlike the parameter. The handler must read this key.
        bundle.putString("progresstxt", progesstxt);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendDebug(java.lang.String debug1, java.lang.String debug2) {
        Message msg = handler.obtainMessage(22);
        Bundle bundle = new Bundle();
        bundle.putString("deb1", debug1);
        bundle.putString("deb2", debug2);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendMaxValues(java.lang.String maximumvalues, java.lang.String maximumvalues2, java.lang.String maximumvalues3) {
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

    void sendCarDetect(java.lang.String cardetect) {
        Message msg = handler.obtainMessage(11);
        Bundle bundle = new Bundle();
        bundle.putString("cardetect", cardetect);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendMootorDieselTests() {
        Message msg = handler.obtainMessage(17);
        Bundle bundle = new Bundle();
        // Placeholder value. Code 17 alone marks the event.
        bundle.putString("mootordieseltests"," ");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendLiveData(java.lang.String livedata) {
        Message msg = handler.obtainMessage(15);
        Bundle bundle = new Bundle();
        bundle.putString("livedata", livedata);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendMootorDieselResults(java.lang.String mootordieseltesteststulem) {
        Message msg = handler.obtainMessage(18);
        Bundle bundle = new Bundle();
        bundle.putString("mootordieselteststulem", mootordieseltesteststulem);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendMootorDieselTestsIl(java.lang.String mootordieseltestsil) {
        Message msg = handler.obtainMessage(19);
        Bundle bundle = new Bundle();
        bundle.putString("mootordieseltestsil", mootordieseltestsil);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendAbspf(java.lang.String abspf) {
    Message msg = handler.obtainMessage(21);
    Bundle bundle = new Bundle();
    bundle.putString("abspf", abspf);
    msg.setData(bundle);
    handler.sendMessage(msg);
}
}
