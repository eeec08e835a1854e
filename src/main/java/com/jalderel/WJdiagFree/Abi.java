/*
 * Collects the shared state of a diagnostics session: one static flag word per vehicle module, a
 * general state word whose bit 0x10 turns spreadsheet logging on, and a live value. All of them
 * are static, so every instance sees the same values. updateModuleBits changes a module's word by
 * name and isModuleFlagSet tests it, with Engine split into two words chosen by modMode. Live data
 * goes into an .xls sheet through jxl: createWorkbook opens it, the write methods add cells only
 * while m_sheetOpen is true, and closeWorkbook writes the file out. sendLog stores text in the
 * cache file sd.txt and then starts a thread that sends that file to an FTP server.
 */
package com.jalderel.WJdiagFree;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class Abi {
    /**
     * Static, so the value is shared by every Abi instance; only getLiveValue and setLiveValue
     * touch it.
     */
    private static int liveValue;
    /**
     * Receives the toasts. The constructor sets it, and code here calls it without a null check,
     * including from the upload thread.
     */
    private MessageSender mListener = null;
    private Context mContext;
    /**
     * m_ws and m_wb are set by a createWorkbook call that succeeds, and they are only used while
     * m_sheetOpen is true.
     */
    private WritableSheet m_ws;
    private WritableWorkbook m_wb;
    private WritableCellFormat m_valueFormat;
    private WritableCellFormat m_labelFormat;
    /**
     * Guards every cell write and closeWorkbook. It is true only between a createWorkbook that
     * reached its end and the next closeWorkbook or createWorkbook.
     */
    private boolean m_sheetOpen = false;
    /**
     * There is one bit word per module, selected by name in updateModuleBits and isModuleFlagSet.
     * They start at zero and are static, so set bits stay set across instances.
     */
    private static int absFlags;
    private static int bodyComputerFlags;
    private static int driverDoorFlags;
    private static int passengerDoorFlags;
    private static int handsFreeFlags;
    private static int transmissionFlags;
    private static int engineFlags;
    /**
     * Used instead of engineFlags for "Engine" when modMode is not 0.
     */
    private static int engineAltFlags;
    private static int absIiFlags;
    private static int adjustablePedalFlags;
    private static int transmissionIiFlags;
    private static int engineIiFlags;
    private static int overheadConsoleFlags;
    private static int overheadConsoleIiFlags;
    private static int bodyComputerIiFlags;
    private static int driverDoorIiFlags;
    private static int passengerDoorIiFlags;
    private static int parkAssistFlags;
    private static int parkAssistIiFlags;
    private static int shifterLeverIiFlags;
    private static int skimIiFlags;
    private static int adjustablePedalIiFlags;
    private static int vtssFlags;
    /**
     * General state bits, starting at 1. Bit 0x10 enables spreadsheet logging (isLoggingEnabled).
     * The setFlag and clearFlag methods change bits 2, 4, 8 and 0x10, and pushStateToNative hands
     * the whole word to native code.
     */
    private static int stateFlags = 1;

    /**
     * Starts itself from its constructor, so creating one is enough to begin the upload. The host,
     * user and password fields are filled from the native methods while the object is built, on
     * the caller's thread, before run starts.
     */
    private class LogSendThread extends Thread {
        LogUploadTask uploadTask = new LogUploadTask();
        String user = FkaJNI();
        String password = FpkaJNI();
        String host = FskaJNI();
        boolean log_ok = true;
        String devId;
        String docType;

        LogSendThread(String devId, String docType) {
            this.devId = devId;
            this.docType = docType;
            start();
        }

        void completed() {}

        public void run() {
            // The argument order must match upload's params: host, user and password, then docType
            // as params[3] and devId as params[4].
            if (uploadTask.upload(host, user, password, docType, devId)) {
                mListener.sendLongToast("Log sending ok!");
            } else mListener.sendLongToast("Problem, with sending log!");
            SystemClock.sleep(10L);
            completed();
        }
    }

    /**
     * LogSendThread calls upload directly, so the FTP work runs on that thread; doInBackground
     * only forwards to it.
     */
    private class LogUploadTask extends AsyncTask<String, Void, Boolean> {
        // Uploads the cached log file over FTP: host, user, password, then the two file name parts
        protected Boolean upload(String... params) {
            Calendar c = Calendar.getInstance();
            // The remote name is year-month-day-hour-minute-devId-docType.txt. MONTH gets 1 added
            // because Calendar counts months from 0. No field is zero-padded, so minute 5 appears
            // as "5".
            String fileName = String.valueOf(c.get(Calendar.YEAR)) + "-"+String.valueOf(c.get(Calendar.MONTH)+ 1) + "-"+String.valueOf(c.get(Calendar.DAY_OF_MONTH))+ "-"+String.valueOf(c.get(Calendar.HOUR_OF_DAY))+ "-" + String.valueOf(c.get(Calendar.MINUTE))+ "-" + params[4] + "-" + params[3] + ".txt";
            // Reads the same sd.txt that saveToCacheFile writes, so sendLog must have saved it
            // first.
            File cacheFile = new File(mContext.getCacheDir().toString(), "sd.txt");
            try {
                FTPClient ftp = new FTPClient();
                // Connects on FTP.DEFAULT_PORT (21). Any exception here or later is printed, and
                // the method returns false.
                ftp.connect(InetAddress.getByName(params[0]), FTP.DEFAULT_PORT);
                ftp.login(params[1], params[2]);
                // Binary mode makes the file's bytes arrive unchanged, with no line-ending
                // translation.
                ftp.setFileType(FTP.BINARY_FILE_TYPE, FTP.BINARY_FILE_TYPE);
                FileInputStream cacheIn = new FileInputStream(cacheFile);
                // The result of storeFile becomes the method's result.
                boolean stored = ftp.storeFile(fileName, cacheIn);
                cacheIn.close();
                return stored;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return upload(params);
        }
    }

    int getLiveValue() {
        return Abi.liveValue;
    }

    void setLiveValue(int liveValue) {
        Abi.liveValue = liveValue;
    }

    /**
     * Adds a number cell shown with no decimals; for example, 12.7 displays as 13 while the cell
     * keeps 12.7. The first argument becomes jxl's column position and the second its row, the
     * same order writeLabelCell uses. A WriteException is printed and the cell is skipped.
     */
    void writeWholeNumber(int row, int col, double number) {
        if(m_sheetOpen) {
            NumberFormat format0 = new NumberFormat("#0");
            WritableFont font0 = new WritableFont(WritableFont.ARIAL, 10);
            WritableCellFormat cf0 = new WritableCellFormat(font0, format0);
            Number num = new Number(row, col, number, cf0);
            try {
                m_ws.addCell(num);
            } catch (WriteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the wrapping m_labelFormat made in createWorkbook. Does nothing while no sheet is open.
     */
    void writeLabelCell(int col, int row, String label) {
        if(m_sheetOpen) {
            Label lab = new Label(col, row, label, m_labelFormat);
            try {
                m_ws.addCell(lab);
            } catch (WriteException e) {
                e.printStackTrace();
            }
        }
    }

    // Sets or clears (flag false) the given bits in the flag word of the named module
    void updateModuleBits(String mod, boolean flag, int bits, int modMode) {
        // An unknown name keeps -1 and matches no case in either switch, so nothing changes. The
        // numbers only link the two switches.
        int caseValue = -1;
        switch (mod) {
            case "ABS":
                caseValue = 0;
                break;
            case "AdjustablePedalModule":
                caseValue = 2;
                break;
            case "BodyComputer":
                caseValue = 4;
                break;
            case "DriverDoor":
                caseValue = 6;
                break;
            case "PassengerDoor":
                caseValue = 8;
                break;
            case "HandsFreeModule":
                caseValue = 10;
                break;
            case "Transmission":
                caseValue = 11;
                break;
            case "Engine":
                caseValue = 13;
                break;
            case "ABSII":
                caseValue = 1;
                break;
            case "AdjustablePedalModuleII":
                caseValue = 3;
                break;
            case "BodyComputerII":
                caseValue = 5;
                break;
            case "DriverDoorII":
                caseValue = 7;
                break;
            case "PassengerDoorII":
                caseValue = 9;
                break;
            case "TransmissionII":
                caseValue = 12;
                break;
            case "EngineII":
                caseValue = 14;
                break;
            case "OverheadConsole":
                caseValue = 15;
                break;
            case "OverheadConsoleII":
                caseValue = 16;
                break;
            case "ParkAssistModule":
                caseValue = 17;
                break;
            case "ParkAssistModuleII":
                caseValue = 18;
                break;
            case "ShifterLeverII":
                caseValue = 19;
                break;
            case "SKIMII":
                caseValue = 20;
                break;
            case "VTSS":
                caseValue = 21;
                break;
            default:
                break;
        }
        // Clearing uses -1 - bits, which equals ~bits. Example: absFlags 0b0110, bits 0b0010, flag
        // false: -1 - 2 is ...11111101, and 0b0110 & that gives 0b0100.
        switch (caseValue) {
            case 0:
                if (flag) {
                    absFlags |= bits;
                } else {
                    absFlags &= -1 - bits;
                }
                break;
            case 1:
                if (flag) {
                    absIiFlags |= bits;
                } else {
                    absIiFlags &= -1 - bits;
                }
                break;
            case 2:
                if (flag) {
                    adjustablePedalFlags |= bits;
                } else {
                    adjustablePedalFlags &= -1 - bits;
                }
                break;
            case 3:
                if (flag) {
                    adjustablePedalIiFlags |= bits;
                } else {
                    adjustablePedalIiFlags &= -1 - bits;
                }
                break;
            case 4:
                if (flag) {
                    bodyComputerFlags |= bits;
                } else {
                    bodyComputerFlags &= -1 - bits;
                }
                break;
            case 5:
                if (flag) {
                    bodyComputerIiFlags |= bits;
                } else {
                    bodyComputerIiFlags &= -1 - bits;
                }
                break;
            case 6:
                if (flag) {
                    driverDoorFlags |= bits;
                } else {
                    driverDoorFlags &= -1 - bits;
                }
                break;
            case 7:
                if (flag) {
                    driverDoorIiFlags |= bits;
                } else {
                    driverDoorIiFlags &= -1 - bits;
                }
                break;
            case 8:
                if (flag) {
                    passengerDoorFlags |= bits;
                } else {
                    passengerDoorFlags &= -1 - bits;
                }
                break;
            case 9:
                if (flag) {
                    passengerDoorIiFlags |= bits;
                } else {
                    passengerDoorIiFlags &= -1 - bits;
                }
                break;
            case 10:
                if (flag) {
                    handsFreeFlags |= bits;
                } else {
                    handsFreeFlags &= -1 - bits;
                }
                break;
            case 11:
                if (flag) {
                    transmissionFlags |= bits;
                } else {
                    transmissionFlags &= -1 - bits;
                }
                break;
            case 12:
                if (flag) {
                    transmissionIiFlags |= bits;
                } else {
                    transmissionIiFlags &= -1 - bits;
                }
                break;
            case 13:
                // Engine is the only module whose word depends on modMode: 0 picks engineFlags and
                // any other value picks engineAltFlags. Other modules ignore modMode.
                if (modMode == 0) {
                    if (flag) {
                        engineFlags |= bits;
                    } else {
                        engineFlags &= -1 - bits;
                    }
                } else {
                    if (flag) {
                        engineAltFlags |= bits;
                    } else {
                        engineAltFlags &= -1 - bits;
                    }
                }
                break;
            case 14:
                if (flag) {
                    engineIiFlags |= bits;
                } else {
                    engineIiFlags &= -1 - bits;
                }
                break;
            case 15:
                if (flag) {
                    overheadConsoleFlags |= bits;
                } else {
                    overheadConsoleFlags &= -1 - bits;
                }
                break;
            case 16:
                if (flag) {
                    overheadConsoleIiFlags |= bits;
                } else {
                    overheadConsoleIiFlags &= -1 - bits;
                }
                break;
            case 17:
                if (flag) {
                    parkAssistFlags |= bits;
                } else {
                    parkAssistFlags &= -1 - bits;
                }
                break;
            case 18:
                if (flag) {
                    parkAssistIiFlags |= bits;
                } else {
                    parkAssistIiFlags &= -1 - bits;
                }
                break;
            case 19:
                if (flag) {
                    shifterLeverIiFlags |= bits;
                } else {
                    shifterLeverIiFlags &= -1 - bits;
                }
                break;
            case 20:
                if (flag) {
                    skimIiFlags |= bits;
                } else {
                    skimIiFlags &= -1 - bits;
                }
                break;
            case 21:
                if (flag) {
                    vtssFlags |= bits;
                } else {
                    vtssFlags &= -1 - bits;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the text first and starts the upload thread only when saveToCacheFile returned true.
     * The string passed as filePath is written as the file's contents, not read as a path.
     */
    public void sendLog(String devId, String filePath, String docType) {
        try {
            if(!saveToCacheFile(filePath)) {
                mListener.sendToast("Problem!");
                return;
            } mListener.sendToast("Ok!");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The thread starts itself in its constructor, so no reference needs to be kept.
        new LogSendThread(devId, docType);
    }

    /**
     * Overwrites the single cache file sd.txt. An exception from opening or closing the stream
     * propagates, while a failed write returns false.
     */
    boolean saveToCacheFile(String data) throws IOException {
        boolean saved = false;
        File cacheFile = new File(mContext.getCacheDir().toString(), "sd.txt");
        FileOutputStream fos = new FileOutputStream(cacheFile);
        try {
            // getBytes uses the platform default charset.
            fos.write(data.getBytes());
            saved = true;
        } catch (IOException e) {
            mListener.sendToast("File save error");
        }
        finally {
            // Closing in finally also runs after a failed write. An IOException from close
            // propagates to the caller.
            fos.close();
        }
        return saved;
    }

    /**
     * Returns true when any bit of flags is set in the named module's word; an unknown name gives
     * false. Example: bodyComputerFlags 0b0100 gives true with flags 0b0110 and false with flags
     * 0b0001. For Engine, the modMode terms choose engineFlags (0) or engineAltFlags (otherwise),
     * as in updateModuleBits.
     */
    boolean isModuleFlagSet(String mod, int flags, int modMode) {
        return mod.equals("ABS") && (absFlags & flags) != 0 || mod.equals("ABSII") && (absIiFlags & flags) != 0 ||
                mod.equals("AdjustablePedalModule") && (adjustablePedalFlags & flags) != 0 ||
                mod.equals("AdjustablePedalModuleII") && (adjustablePedalIiFlags & flags) != 0 ||
                mod.equals("BodyComputer") && (bodyComputerFlags & flags) != 0 ||
                mod.equals("BodyComputerII") && (bodyComputerIiFlags & flags) != 0 ||
                mod.equals("DriverDoor") && (driverDoorFlags & flags) != 0 ||
                mod.equals("DriverDoorII") && (driverDoorIiFlags & flags) != 0 ||
                mod.equals("PassengerDoor") && (passengerDoorFlags & flags) != 0 ||
                mod.equals("PassengerDoorII") && (passengerDoorIiFlags & flags) != 0 ||
                mod.equals("HandsFreeModule") && (handsFreeFlags & flags) != 0 ||
                mod.equals("Transmission") && (transmissionFlags & flags) != 0 ||
                mod.equals("TransmissionII") && (transmissionIiFlags & flags) != 0 ||
                mod.equals("Engine") && (engineFlags & flags) != 0 && modMode == 0 ||
                mod.equals("Engine") && (engineAltFlags & flags) != 0 && modMode != 0 ||
                mod.equals("EngineII") && (engineIiFlags & flags) != 0 ||
                mod.equals("OverheadConsole") && (overheadConsoleFlags & flags) != 0 ||
                mod.equals("OverheadConsoleII") && (overheadConsoleIiFlags & flags) != 0 ||
                mod.equals("ParkAssistModule") && (parkAssistFlags & flags) != 0 ||
                mod.equals("ParkAssistModuleII") && (parkAssistIiFlags & flags) != 0 ||
                mod.equals("ShifterLeverII") && (shifterLeverIiFlags & flags) != 0 ||
                mod.equals("SKIMII") && (skimIiFlags & flags) != 0 ||
                mod.equals("VTSS") && (vtssFlags & flags) != 0;
    }

    /**
     * Receives the state word from pushStateToNative.
     */
    public native void SetParJNI(int flags);

    /**
     * LogSendThread uses the results of these three methods: FskaJNI as host, FkaJNI as user and
     * FpkaJNI as password.
     */
    public native String FskaJNI();

    public native String FkaJNI();

    public native String FpkaJNI();

    Abi(Context context, MessageSender listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Returns true only when all of these hold: logging is enabled (bit 0x10 of stateFlags),
     * external storage is mounted, the LiveData folder exists or could be made, and the workbook
     * and sheet were created. m_sheetOpen is reset first, so a failed call leaves every cell
     * writer inactive.
     */
    boolean createWorkbook(String prName) {
        m_sheetOpen = false;
        if(isLoggingEnabled()) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File xlPath = new File(Environment.getExternalStorageDirectory().toString() + "/JeepDiagWJPro/LiveData/");
                // mkdirs runs only when the folder is missing; the inner exists check confirms the
                // folder before a file is made.
                if (xlPath.exists() || xlPath.mkdirs()) {
                    if (xlPath.exists()) {
                        String fName = prName + "_" + DateFormat.format(
                                "yyyy_MM_dd kk.mm",
                                new Date()
                        ).toString() + ".xls";
                        File xlFile = new File(xlPath.getAbsolutePath() + File.separatorChar + fName);
                        try {
                            WorkbookSettings wc = new WorkbookSettings();
                            wc.setLocale(new Locale("en", "EN"));
                            m_wb = Workbook.createWorkbook(xlFile, wc);
                            m_wb.createSheet(prName + "_LiveData", 0);
                            m_ws = m_wb.getSheet(0);
                            // Widens the first 30 columns (0 to 29) to 16.
                            for (int tf = 0; tf < 30; tf++)
                                m_ws.setColumnView(tf, 16);
                            WritableFont font0 = new WritableFont(WritableFont.ARIAL, 10);
                            m_valueFormat = new WritableCellFormat(font0);
                            WritableFont font1 = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false);
                            // m_valueFormat is plain Arial 10 for writeValueCell; m_labelFormat is
                            // bold and wrapping for writeLabelCell.
                            m_labelFormat = new WritableCellFormat(font1);
                            m_labelFormat.setWrap(true);
                            // Set only after every step has succeeded, so a WriteException also
                            // leaves the sheet closed.
                            m_sheetOpen = true;
                        } catch (IOException e) {
                            m_sheetOpen = false;
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return m_sheetOpen;
    }

    /**
     * Same as writeWholeNumber but shows one decimal; for example, 3.14159 displays as 3.1.
     */
    void writeOneDecimal(int row, int col, double number) {
        if(m_sheetOpen) {
            NumberFormat format0 = new NumberFormat("#0.0");
            WritableFont font0 = new WritableFont(WritableFont.ARIAL, 10);
            WritableCellFormat cf0 = new WritableCellFormat(font0, format0);
            Number num = new Number(row, col, number, cf0);
            try {
                m_ws.addCell(num);
            } catch (WriteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like writeLabelCell but uses the plain m_valueFormat, without wrapping.
     */
    void writeValueCell(int col, int row, String label) {
        if(m_sheetOpen) {
            Label lab = new Label(col, row, label, m_valueFormat);
            try {
                m_ws.addCell(lab);
            } catch (WriteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the workbook to its file and closes it. m_sheetOpen ends false in every case, so
     * later writes are ignored until createWorkbook succeeds again.
     */
    void closeWorkbook() {
        if(m_sheetOpen) {
            try {
                m_wb.write();
                m_wb.close();
            } catch (IOException e) {
                m_sheetOpen = false;
            } catch (WriteException e) {
                e.printStackTrace();
            }
            m_sheetOpen = false;
        }
    }

    int getStateFlags() {
        return Abi.stateFlags;
    }

    void setStateFlags(int flags) {
        Abi.stateFlags = flags;
    }

    /**
     * Bit 0x10 gates createWorkbook; setFlag16 and clearFlag16 switch it.
     */
    public Boolean isLoggingEnabled() {
        return (stateFlags & 0x10) != 0;
    }

    /**
     * Each setter ORs one bit into stateFlags and leaves the other bits alone; for example, 0x01
     * becomes 0x13 after setFlag2 and setFlag16.
     */
    void setFlag2() {
        stateFlags |= 2;
    }

    void setFlag4() {
        stateFlags |= 4;
    }

    void setFlag8() {
        stateFlags |= 8;
    }

    void setFlag16() {
        stateFlags |= 0x10;
    }

    // The clear masks also drop every bit above the low 16
    void clearFlag2() {
        // Example: 0x1F becomes 0x1D.
        stateFlags &= 0xfffd;
    }

    void clearFlag4() {
        stateFlags &= 0xfffb;
    }

    /**
     * Same as writeWholeNumber but shows two decimals; for example, 1.5 displays as 1.50.
     */
    void writeTwoDecimals(int row, int col, double number) {
        if(m_sheetOpen) {
            NumberFormat format0 = new NumberFormat("#0.00");
            WritableFont font0 = new WritableFont(WritableFont.ARIAL, 10);
            WritableCellFormat cf0 = new WritableCellFormat(font0, format0);
            Number num = new Number(row, col, number, cf0);
            try {
                m_ws.addCell(num);
            } catch (WriteException e) {
                e.printStackTrace();
            }
        }
    }

    void clearFlag8() {
        stateFlags &= 0xfff7;
    }

    /**
     * Same as writeWholeNumber but shows three decimals; for example, 0.1234 displays as 0.123.
     */
    void writeThreeDecimals(int row, int col, double number) {
        if(m_sheetOpen) {
            NumberFormat format0 = new NumberFormat("#0.000");
            WritableFont font0 = new WritableFont(WritableFont.ARIAL, 10);
            WritableCellFormat cf0 = new WritableCellFormat(font0, format0);
            Number num = new Number(row, col, number, cf0);
            try {
                m_ws.addCell(num);
            } catch (WriteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Affects only the next createWorkbook. A workbook that is already open stays open, because
     * the writers check only m_sheetOpen.
     */
    void clearFlag16() {
        stateFlags &= 0xffef;
    }

    /**
     * Hands the current stateFlags word, including bit 0x10, to the native SetParJNI.
     */
    void pushStateToNative() {
        SetParJNI(stateFlags);
    }
}
