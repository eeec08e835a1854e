// native-lib: the native side of the app. It keeps the adapter log and the state flags, gives
// the log server's settings, holds the edition gate, builds every request text that the workers
// send and decodes their answers.
#include <jni.h>

#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <mutex>
#include <sstream>
#include <string>
#include <vector>

#ifndef LOG_HOST
#define LOG_HOST "localhost"
#endif
#ifndef LOG_USER
#define LOG_USER ""
#endif
#ifndef LOG_PASSWORD
#define LOG_PASSWORD ""
#endif

static int stateFlags = 1;
static std::string logText;
static std::mutex logLock;

static std::string text(JNIEnv *env, jstring s) {
    if (s == nullptr) return "";
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

static jstring str(JNIEnv *env, const std::string &s) {
    return env->NewStringUTF(s.c_str());
}

// The hex bytes of an adapter line ("61 12 0B B8"); a word that is not one byte gives -1
static std::vector<int> bytesOf(const std::string &line) {
    std::vector<int> bytes;
    std::istringstream words(line);
    std::string word;
    while (words >> word) {
        char *end = nullptr;
        long value = std::strtol(word.c_str(), &end, 16);
        bytes.push_back(word.size() == 2 && *end == 0 ? (int) value : -1);
    }
    return bytes;
}

// Big-endian number of count bytes from index first, or -1 when the answer is too short
static long numberAt(const std::vector<int> &bytes, size_t first, size_t count) {
    if (bytes.size() < first + count) return -1;
    long value = 0;
    for (size_t i = first; i < first + count; i++) {
        if (bytes[i] < 0) return -1;
        value = value * 256 + bytes[i];
    }
    return value;
}

static std::string fixed(double value, int decimals) {
    char buffer[32];
    std::snprintf(buffer, sizeof buffer, "%.*f", decimals, value);
    return buffer;
}

// Lines reach the log only while the logging bit 0x10 of the state flags is set
static void appendLog(const std::string &line) {
    std::lock_guard<std::mutex> guard(logLock);
    if (stateFlags & 0x10) logText += line;
}

// The free edition's gate: the pro modes run only on 13, which this edition never answers
static jint proGate() {
    return 0;
}

// Live data: one page per name in LiveData's switch. A value is read from the data bytes that
// follow the echo of its request in a positive answer (request's first byte + 0x40).
static const char *const OFF_ON[] = {"Off", "On"};
static const char *const SELECTOR[] = {"P", "R", "N", "D", "3", "2", "1"};
static const char *const IGNITION[] = {"Off", "Unlock", "Run", "Start"};
static const char *const WINDOW[] = {"Idle", "Up", "Down"};
static const char *const DOOR[] = {"Closed", "Open"};
static const char *const ALARM[] = {"Disarmed", "Armed", "Alarm"};
static const char *const KEY[] = {"No key", "Valid key", "Invalid key"};

enum { TEXT = 4 };

struct LiveValue {
    const char *label;
    const char *request;  // what step 40 sends: values that share it are polled together
    int first, count;     // data bytes after the request's echo
    double factor, offset;
    int decimals;         // 0-3, or TEXT for a name from names
    const char *unit;
    const char *const *names;
    int nameCount;
};

#define NAMES(table) table, (int) (sizeof table / sizeof table[0])

static const LiveValue ENGINE[] = {
    {"Engine speed", "21 12", 0, 2, 1, 0, 0, " rpm", nullptr, 0},
    {"Coolant temperature", "21 12", 2, 1, 1, -40, 0, " C", nullptr, 0},
    {"Battery voltage", "21 12", 3, 1, 0.1, 0, 1, " V", nullptr, 0},
    {"Vehicle speed", "21 12", 4, 1, 1, 0, 0, " km/h", nullptr, 0},
    {"Accelerator pedal", "21 20", 0, 1, 100.0 / 255, 0, 1, " %", nullptr, 0},
    {"Boost pressure", "21 20", 1, 2, 1, 0, 0, " mbar", nullptr, 0},
    {"Rail pressure", "21 20", 3, 2, 0.1, 0, 1, " bar", nullptr, 0},
    {"Injection quantity", "21 22", 0, 2, 0.01, 0, 2, " mg", nullptr, 0},
    {"Glow plug relay", "21 22", 2, 1, 1, 0, TEXT, "", NAMES(OFF_ON)},
};
static const LiveValue ENGINE_II[] = {
    {"Intake air temperature", "21 28", 0, 1, 1, -40, 0, " C", nullptr, 0},
    {"Fuel temperature", "21 28", 1, 1, 1, -40, 0, " C", nullptr, 0},
    {"Air mass", "21 28", 2, 2, 0.1, 0, 1, " mg", nullptr, 0},
    {"EGR valve", "21 28", 4, 1, 100.0 / 255, 0, 1, " %", nullptr, 0},
    {"Idle quantity correction", "21 2A", 0, 2, 0.001, 0, 3, " mg", nullptr, 0},
};
static const LiveValue TRANSMISSION[] = {
    {"Selector position", "21 30", 0, 1, 1, 0, TEXT, "", NAMES(SELECTOR)},
    {"Current gear", "21 30", 1, 1, 1, 0, 0, "", nullptr, 0},
    {"Output speed", "21 30", 2, 2, 1, 0, 0, " rpm", nullptr, 0},
    {"Turbine speed", "21 30", 4, 2, 1, 0, 0, " rpm", nullptr, 0},
    {"Transmission temperature", "21 32", 0, 1, 1, -40, 0, " C", nullptr, 0},
};
static const LiveValue TRANSMISSION_II[] = {
    {"Converter slip", "21 34", 0, 2, 1, 0, 0, " rpm", nullptr, 0},
    {"Solenoid supply", "21 34", 2, 1, 0.1, 0, 1, " V", nullptr, 0},
};
static const LiveValue ABS_PAGE[] = {
    {"Left front wheel", "22 20 01", 0, 1, 1, 0, 0, " km/h", nullptr, 0},
    {"Right front wheel", "22 20 01", 1, 1, 1, 0, 0, " km/h", nullptr, 0},
    {"Left rear wheel", "22 20 01", 2, 1, 1, 0, 0, " km/h", nullptr, 0},
    {"Right rear wheel", "22 20 01", 3, 1, 1, 0, 0, " km/h", nullptr, 0},
};
static const LiveValue ABS_II[] = {
    {"Brake switch", "22 20 02", 0, 1, 1, 0, TEXT, "", NAMES(OFF_ON)},
    {"Pump motor", "22 20 02", 1, 1, 1, 0, TEXT, "", NAMES(OFF_ON)},
    {"Battery voltage", "22 20 03", 0, 1, 0.1, 0, 1, " V", nullptr, 0},
};
static const LiveValue PEDAL[] = {
    {"Pedal position", "22 30 01", 0, 1, 1, 0, 0, " mm", nullptr, 0},
    {"Pedal motor", "22 30 01", 1, 1, 1, 0, TEXT, "", NAMES(OFF_ON)},
};
static const LiveValue PEDAL_II[] = {
    {"Battery voltage", "22 30 02", 0, 1, 0.1, 0, 1, " V", nullptr, 0},
};
static const LiveValue BODY[] = {
    {"Battery voltage", "22 40 01", 0, 1, 0.1, 0, 1, " V", nullptr, 0},
    {"Ambient temperature", "22 40 02", 0, 1, 1, -40, 0, " C", nullptr, 0},
    {"Fuel level", "22 40 03", 0, 1, 100.0 / 255, 0, 1, " %", nullptr, 0},
};
static const LiveValue BODY_II[] = {
    {"Ignition switch", "22 40 04", 0, 1, 1, 0, TEXT, "", NAMES(IGNITION)},
    {"Headlamp switch", "22 40 04", 1, 1, 1, 0, TEXT, "", NAMES(OFF_ON)},
};
static const LiveValue DRIVER_DOOR[] = {
    {"Window switch", "22 50 01", 0, 1, 1, 0, TEXT, "", NAMES(WINDOW)},
    {"Door", "22 50 02", 0, 1, 1, 0, TEXT, "", NAMES(DOOR)},
};
static const LiveValue DRIVER_DOOR_II[] = {
    {"Battery voltage", "22 50 03", 0, 1, 0.1, 0, 1, " V", nullptr, 0},
    {"Mirror position", "22 50 04", 0, 1, 100.0 / 255, 0, 1, " %", nullptr, 0},
};
static const LiveValue PASSENGER_DOOR[] = {
    {"Window switch", "22 51 01", 0, 1, 1, 0, TEXT, "", NAMES(WINDOW)},
    {"Door", "22 51 02", 0, 1, 1, 0, TEXT, "", NAMES(DOOR)},
};
static const LiveValue PASSENGER_DOOR_II[] = {
    {"Battery voltage", "22 51 03", 0, 1, 0.1, 0, 1, " V", nullptr, 0},
};
static const LiveValue HANDS_FREE[] = {
    {"Battery voltage", "22 60 01", 0, 1, 0.1, 0, 1, " V", nullptr, 0},
    {"Microphone", "22 60 01", 1, 1, 1, 0, TEXT, "", NAMES(OFF_ON)},
};
static const LiveValue OVERHEAD[] = {
    {"Outside temperature", "22 70 01", 0, 1, 1, -40, 0, " C", nullptr, 0},
    {"Compass heading", "22 70 02", 0, 2, 1, 0, 0, " deg", nullptr, 0},
};
static const LiveValue OVERHEAD_II[] = {
    {"Average fuel economy", "22 70 03", 0, 2, 0.1, 0, 1, " l/100km", nullptr, 0},
    {"Distance to empty", "22 70 03", 2, 2, 1, 0, 0, " km", nullptr, 0},
};
static const LiveValue PARK_ASSIST[] = {
    {"Rear left sensor", "22 80 01", 0, 1, 1, 0, 0, " cm", nullptr, 0},
    {"Rear right sensor", "22 80 01", 1, 1, 1, 0, 0, " cm", nullptr, 0},
};
static const LiveValue PARK_ASSIST_II[] = {
    {"Battery voltage", "22 80 02", 0, 1, 0.1, 0, 1, " V", nullptr, 0},
};
static const LiveValue VTSS_PAGE[] = {
    {"Alarm", "22 90 01", 0, 1, 1, 0, TEXT, "", NAMES(ALARM)},
};
static const LiveValue SHIFTER_II[] = {
    {"Shifter position", "22 A0 01", 0, 1, 1, 0, TEXT, "", NAMES(SELECTOR)},
    {"Shift interlock", "22 A0 01", 1, 1, 1, 0, TEXT, "", NAMES(OFF_ON)},
};
static const LiveValue SKIM_II[] = {
    {"Key", "22 B0 01", 0, 1, 1, 0, TEXT, "", NAMES(KEY)},
    {"Keys programmed", "22 B0 01", 1, 1, 1, 0, 0, "", nullptr, 0},
};

struct LivePage {
    const char *name;
    const LiveValue *values;
    int count;
};

#define PAGE(name, table) {name, table, (int) (sizeof table / sizeof table[0])}

static const LivePage PAGES[] = {
    PAGE("Engine", ENGINE), PAGE("EngineII", ENGINE_II),
    PAGE("Transmission", TRANSMISSION), PAGE("TransmissionII", TRANSMISSION_II),
    PAGE("ABS", ABS_PAGE), PAGE("ABSII", ABS_II),
    PAGE("AdjustablePedalModule", PEDAL), PAGE("AdjustablePedalModuleII", PEDAL_II),
    PAGE("BodyComputer", BODY), PAGE("BodyComputerII", BODY_II),
    PAGE("DriverDoor", DRIVER_DOOR), PAGE("DriverDoorII", DRIVER_DOOR_II),
    PAGE("PassengerDoor", PASSENGER_DOOR), PAGE("PassengerDoorII", PASSENGER_DOOR_II),
    PAGE("HandsFreeModule", HANDS_FREE),
    PAGE("OverheadConsole", OVERHEAD), PAGE("OverheadConsoleII", OVERHEAD_II),
    PAGE("ParkAssistModule", PARK_ASSIST), PAGE("ParkAssistModuleII", PARK_ASSIST_II),
    PAGE("VTSS", VTSS_PAGE), PAGE("ShifterLeverII", SHIFTER_II), PAGE("SKIMII", SKIM_II),
};

static const LiveValue *liveValue(JNIEnv *env, jstring page, jint i) {
    std::string name = text(env, page);
    for (const LivePage &p : PAGES) {
        if (name == p.name) return i >= 0 && i < p.count ? &p.values[i] : nullptr;
    }
    return nullptr;
}

// What the last TagasiJNI call decoded, for TagasiLFJNI, TagasiYhikJNI and TagasiMisJNI
static double lastNumber = 0;
static std::string lastUnit;
static int lastDecimals = 0;

static std::string decodeLive(const LiveValue &v, const std::string &answer) {
    std::vector<int> request = bytesOf(v.request);
    std::vector<int> bytes = bytesOf(answer);
    if (bytes.size() < request.size() || bytes[0] != request[0] + 0x40) return " ";
    for (size_t i = 1; i < request.size(); i++) {
        if (bytes[i] != request[i]) return " ";
    }
    long raw = numberAt(bytes, request.size() + v.first, v.count);
    if (raw < 0) return " ";
    if (v.decimals == TEXT) {
        lastNumber = raw;
        return raw < v.nameCount ? v.names[raw] : "Unknown " + std::to_string(raw);
    }
    lastNumber = raw * v.factor + v.offset;
    return fixed(lastNumber, v.decimals) + v.unit;
}

// ASCII text of count bytes from index first, trailing spaces dropped; "" when too short
static std::string asciiAt(const std::vector<int> &bytes, size_t first, size_t count) {
    if (bytes.size() < first + count) return "";
    std::string result;
    for (size_t i = first; i < first + count; i++) {
        if (bytes[i] < 0x20 || bytes[i] > 0x7E) return "";
        result += (char) bytes[i];
    }
    return result.substr(0, result.find_last_not_of(' ') + 1);
}

static std::string hexByte(int value) {
    char buffer[4];
    std::snprintf(buffer, sizeof buffer, "%02X", value & 0xFF);
    return buffer;
}

// Engine: KWP2000 on ISO 14230, the ECM at address 15. pid is a fault code's two bytes ("04 01 ")
// for the detail read, the request itself for live data and writes, or a byte from an answer.
static std::string engineRequest(int step, const std::string &pid) {
    switch (step) {
        case 1: return "ATZ";
        case 2: return "ATSP5";
        case 3: return "ATSH 81 15 F1";
        case 4: return "ATWM 81 15 F1 3E";
        case 5: return "81";
        case 6: return "10 85";
        case 7: return "18 02 FF 00";
        case 10: return "1A 90";
        case 11: return "1A 91";
        case 12: return "21 2F";
        case 13: return "1A 87";
        case 20: return "14 FF 00";
        case 30: return "17 " + pid;
        case 31: return "12 " + pid + "00";
        case 40: case 75: return pid;
        case 50: return "31 30";
        case 51: return "21 40";
        case 52: return "31 31";
        case 53: return "33 31";
        case 54: return "21 41";
        case 55: return "32 " + pid;
        case 56: return "21 42";
        case 57: return "31 32";
        case 58: return "32 32";
        case 70: return "31 50";
        case 71: return "21 50";
        case 72: case 77: case 92: return "21 " + pid;
        case 73: return "21 51";
        case 76: return "21 52";
        case 78: return "21 53";
        case 80: return "31 54";
        case 81: return "32 54";
        case 90: return "31 60";
        case 91: return "21 60";
        case 93: return "21 61";
        case 94: return "21 62";
        case 95: return "21 63";
        default: return "";
    }
}

struct FaultText {
    const char *code, *text;
};

// The description of a code in a table of fault texts, or that it is not known
template <size_t N>
static std::string describe(const FaultText (&table)[N], const std::string &code) {
    for (const FaultText &fault : table) {
        if (code == fault.code) return fault.text;
    }
    return "Unknown fault code " + code;
}

static const FaultText ENGINE_FAULTS[] = {
    {"P0335", "Crankshaft position sensor"},
    {"P0401", "EGR insufficient flow"},
};

static const char *const DEFECTS[] = {"", "Signal too low", "Signal too high", "No signal",
                                      "Implausible signal"};

// A value of a fault detail answer (52, the code's two bytes, then the values). The engine's:
// status, frequency, rpm (2), quantity (2, 0.01 mg), coolant (-40 C), battery (0.1 V), mileage (3,
// km). The transmission's: error counter, warm cycles, drive cycles, shift lever position, park
// interlock solenoid, actual, target and calculated gear, rpm (2), turbine rpm (2), battery (0.1 V),
// mileage (3, km).
static long detailValue(JNIEnv *env, jstring answer, size_t first, size_t count) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    return bytes.empty() || bytes[0] != 0x52 ? -1 : numberAt(bytes, first, count);
}

static std::string faultDetail(JNIEnv *env, jstring answer, size_t first, size_t count, double factor,
                               double offset, int decimals, const char *unit) {
    long raw = detailValue(env, answer, first, count);
    return raw < 0 ? "" : fixed(raw * factor + offset, decimals) + unit;
}

// Text of an identification answer: 5A, its record, then ASCII bytes
static std::string identification(JNIEnv *env, jstring answer, int record, size_t first, size_t count) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    return numberAt(bytes, 0, 2) == (0x5A00 | record) ? asciiAt(bytes, first, count) : "";
}

// Transmission: KWP2000 on ISO 14230 at address 20. s is a fault code's two bytes for the detail
// read, or the request itself for live data.
static std::string gearboxRequest(int step, const std::string &s) {
    switch (step) {
        case 1: return "ATZ";
        case 2: return "ATSP5";
        case 3: return "ATSH 81 20 F1";
        case 4: return "ATWM 81 20 F1 3E";
        case 5: return "81";
        case 6: return "10 85";
        case 7: return "18 02 FF 00";
        case 10: return "1A 90";
        case 11: return "1A 87";
        case 20: return "14 FF 00";
        case 30: return "17 " + s;
        case 31: return "12 " + s + "00";
        case 40: return s;
        default: return "";
    }
}

static const FaultText GEARBOX_FAULTS[] = {
    {"P0730", "Incorrect gear ratio"},
};

static std::string gearboxName(JNIEnv *env, jstring answer, size_t index, const char *const *names, long count) {
    long raw = detailValue(env, answer, index, 1);
    if (raw < 0) return "";
    return raw < count ? names[raw] : "Unknown " + std::to_string(raw);
}

// The part number's answer: 5A 87, 10 ASCII bytes, then the hardware and software years after 2000
static std::string gearboxYear(JNIEnv *env, jstring answer, size_t index) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    long year = numberAt(bytes, 0, 2) == 0x5A87 ? numberAt(bytes, index, 1) : -1;
    return year < 0 ? "" : std::to_string(year % 10);
}

// J1850 VPW modules. SalvAkenJNI keeps the selected module's address for the requests.
static const struct { const char *name; int address; } J1850_MODULES[] = {
    {"ABS", 0x28}, {"Airbag", 0x60}, {"AdjustablePedalModule", 0x9A}, {"AutomaticTempControl", 0x98},
    {"BodyComputer", 0x40}, {"CDChanger", 0x8C}, {"DriverDoor", 0xA0}, {"ElectroMechCluster", 0x61},
    {"HandsFreeModule", 0x87}, {"NavigationSystem", 0x8A}, {"OverheadConsole", 0x2A},
    {"ParkAssistModule", 0xC0}, {"PassengerDoor", 0xA1}, {"Radio", 0x80}, {"RainSensorModule", 0x9E},
    {"SatelliteAudioReceiver", 0x86}, {"SKIM", 0x62}, {"ShifterLever", 0x83}, {"VTSS", 0xC2},
};
static int j1850Address = 0;
static const int FAULT_SLOTS = 4;

// The identification and follow-up reads ask for the record of their step number: 22 <step> 00.
// The ABS pinion factor is record 40 05; dd carries a live data request or the pinion write.
static std::string j1850Request(int step, const std::string &dd, int index) {
    std::string header = "ATSH 24 " + hexByte(j1850Address) + " F1";
    if ((step >= 10 && step <= 15) || (step >= 50 && step <= 154)) return "22 " + hexByte(step) + " 00";
    switch (step) {
        case 1: return "ATZ";
        case 2: case 300: case 400: case 410: return "ATSP2";
        case 3: case 301: case 402: case 412: case 500: return header;
        case 4: case 303: return "ATH0";
        case 5: case 304: return "ATS1";
        case 6: case 408: case 506: return "ATAT1";
        case 40: case 418: return dd;
        case 200: return index < FAULT_SLOTS ? "22 F0 " + hexByte(index) : "";
        case 302: case 503: return "14 FF 00";
        case 401: case 411: case 413: case 501: return "10 92";
        case 403: case 415: return "27 01";
        case 404: case 414: case 417: case 502: return "ATST FF";
        case 405: return "22 40 05";
        case 406: case 419: case 504: return "ATST 32";
        case 407: case 505: return "10 81";
        case 416: return "27 02 00 00";
        default: return "";
    }
}

// The data bytes of a record's answer (62, the record's two bytes, then the data); none when the
// answer is not one
static std::vector<int> recordData(JNIEnv *env, jstring answer) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    if (bytes.size() < 4 || bytes[0] != 0x62) return {};
    std::vector<int> data(bytes.begin() + 3, bytes.end());
    for (int b : data) {
        if (b < 0) return {};
    }
    return data;
}

static const char *const REGIONS[] = {"", "USA", "Europe"};
static const char *const COUNTRIES[] = {"", "USA", "Germany"};
static const char *const BODY_STYLES[] = {"", "WJ left-hand drive", "WJ right-hand drive"};
static const char *const BRAKES[] = {"", "ABS", "ABS with traction control"};
static const char *const BCM_LINES[] = {"", "base", "high line"};
static const char *const HANDS_FREE_SYSTEMS[] = {"", "UConnect"};
static const char *const SATELLITE_SERVICES[] = {"", "Sirius"};

// "label: name" of the code in the first data byte; "" when there is no data
static std::string named(JNIEnv *env, jstring answer, const char *label, const char *const *names, int count) {
    std::vector<int> data = recordData(env, answer);
    if (data.empty()) return "";
    std::string name = data[0] > 0 && data[0] < count ? names[data[0]] : "Unknown " + std::to_string(data[0]);
    return std::string(label) + name;
}

#define NAMED(env, answer, label, table) named(env, answer, label, table, (int) (sizeof table / sizeof table[0]))

static std::string modelYear(JNIEnv *env, jstring answer) {
    std::vector<int> data = recordData(env, answer);
    return data.empty() ? "" : "Model year " + std::to_string(data[0] < 50 ? 2000 + data[0] : 1900 + data[0]);
}

static std::string digits(JNIEnv *env, jstring answer, size_t count) {
    std::vector<int> data = recordData(env, answer);
    if (data.size() < count) return "";
    std::string result;
    for (size_t i = 0; i < count; i++) result += hexByte(data[i]);
    return result;
}

static std::string letters(JNIEnv *env, jstring answer, size_t count) {
    std::vector<int> data = recordData(env, answer);
    if (data.size() < count) return "";
    return asciiAt(data, 0, count);
}

static std::string softwareVersion(JNIEnv *env, jstring answer) {
    std::vector<int> data = recordData(env, answer);
    if (data.size() < 2) return "";
    char buffer[16];
    std::snprintf(buffer, sizeof buffer, "%d.%02d", data[0], data[1]);
    return buffer;
}

static const FaultText J1850_FAULTS[] = {
    {"C0035", "Left front wheel speed sensor"},
};

// A fault slot's answer: 62 F0, the slot, then the code's two bytes in SAE form (00 00: empty)
static std::string faultSlot(const std::string &answer, int index) {
    std::vector<int> bytes = bytesOf(answer);
    long code = numberAt(bytes, 0, 3) == (0x62F000 | index) ? numberAt(bytes, 3, 2) : -1;
    if (code <= 0) return "";
    char name[8];
    std::snprintf(name, sizeof name, "%c%04lX", "PCBU"[code >> 14], code & 0x3FFF);
    return std::string(name) + " " + describe(J1850_FAULTS, name) + ";";
}

// Engine tests. The cylinder test's answer (61 42): average rpm, then each cylinder's rpm (2 bytes
// each) and its fuel correction (signed, 2 bytes each, 0.01 mg).
static std::string cylinderRpm(JNIEnv *env, jstring answer, int cylinder) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    long rpm = numberAt(bytes, 0, 2) == 0x6142 ? numberAt(bytes, 2 + 2 * cylinder, 2) : -1;
    return rpm < 0 ? "" : std::to_string(rpm) + " rpm";
}

static std::string cylinderFuel(JNIEnv *env, jstring answer, int cylinder) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    long raw = numberAt(bytes, 0, 2) == 0x6142 ? numberAt(bytes, 12 + 2 * cylinder, 2) : -1;
    if (raw < 0) return "";
    return fixed((raw < 0x8000 ? raw : raw - 0x10000) * 0.01, 2) + " mg";
}

// A maximum value's answer: 61, its record, then the value
static long maximum(JNIEnv *env, jstring answer, int record, size_t count) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    return numberAt(bytes, 0, 2) == (0x6100 | record) ? numberAt(bytes, 2, count) : -1;
}

// The injectors' classes (61 51 or 61 53, then one byte each); -1 when the answer is not one
static jint injectorClass(JNIEnv *env, jstring answer, int injector) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    long record = numberAt(bytes, 0, 2);
    return record == 0x6151 || record == 0x6153 ? (jint) numberAt(bytes, 1 + injector, 1) : -1;
}

static jint firstByte(JNIEnv *env, jstring answer) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    return bytes.empty() ? -1 : bytes[0];
}

extern "C" {

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_LiveData_PaljuJNI(JNIEnv *env, jclass, jstring page) {
    std::string name = text(env, page);
    for (const LivePage &p : PAGES) {
        if (name == p.name) return p.count;
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_LiveData_NamesJNI(JNIEnv *env, jclass, jstring page, jint i) {
    const LiveValue *v = liveValue(env, page, i);
    return str(env, v ? v->label : "");
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_LiveData_KoodJNI(JNIEnv *env, jclass, jstring page, jint i) {
    const LiveValue *v = liveValue(env, page, i);
    return str(env, v ? v->request : "");
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_LiveData_TagasiJNI(JNIEnv *env, jclass, jstring page, jstring answer, jint i) {
    const LiveValue *v = liveValue(env, page, i);
    if (v == nullptr) return str(env, " ");
    lastUnit = v->unit;
    lastDecimals = v->decimals;
    return str(env, decodeLive(*v, text(env, answer)));
}

JNIEXPORT jdouble JNICALL Java_com_jalderel_WJdiagFree_LiveData_TagasiLFJNI(JNIEnv *, jclass) {
    return lastNumber;
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_LiveData_TagasiYhikJNI(JNIEnv *env, jclass) {
    return str(env, lastUnit);
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_LiveData_TagasiMisJNI(JNIEnv *, jclass) {
    return lastDecimals;
}

JNIEXPORT void JNICALL Java_com_jalderel_WJdiagFree_BT_AlgJNI(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(logLock);
    logText.clear();
}

JNIEXPORT void JNICALL Java_com_jalderel_WJdiagFree_BT_LisaJNI(JNIEnv *env, jobject, jstring line) {
    appendLog(text(env, line));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_BT_LoeJNI(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> guard(logLock);
    return str(env, logText);
}

JNIEXPORT void JNICALL Java_com_jalderel_WJdiagFree_Abi_SetParJNI(JNIEnv *, jobject, jint flags) {
    std::lock_guard<std::mutex> guard(logLock);
    stateFlags = flags;
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Abi_FskaJNI(JNIEnv *env, jobject) {
    return str(env, LOG_HOST);
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Abi_FkaJNI(JNIEnv *env, jobject) {
    return str(env, LOG_USER);
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Abi_FpkaJNI(JNIEnv *env, jobject) {
    return str(env, LOG_PASSWORD);
}

JNIEXPORT void JNICALL Java_com_jalderel_WJdiagFree_ShowFaultCodes_FaultDetailedMenyysJNI(JNIEnv *, jobject) {
    appendLog("Fault detail shown\r\n");
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_KasLubanJNI(JNIEnv *, jobject) {
    return proGate();
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_KasLubanJNI(JNIEnv *, jobject) {
    return proGate();
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_Jvark_KasLubanJNI(JNIEnv *, jobject) {
    return proGate();
}


JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_MootorFaultReadDiiselJNI(JNIEnv *env, jobject, jint step, jstring pid) {
    return str(env, engineRequest(step, text(env, pid)));
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_Kas7FJNI(JNIEnv *env, jobject, jstring answer) {
    return firstByte(env, answer);
}

// VIN: 5A 90 and 17 ASCII bytes
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_VindekooderJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, identification(env, answer, 0x90, 2, 17));
}

// Make and model year: 5A 91, the make in 10 ASCII bytes, the year in 4
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_MarkJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, identification(env, answer, 0x91, 2, 10));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_AastaJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, identification(env, answer, 0x91, 12, 4));
}

// The ECM's record 2F: the odometer in km, 3 bytes from byte 300 of the answer
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_KmJNI(JNIEnv *env, jobject, jstring answer) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    long km = numberAt(bytes, 0, 2) == 0x612F ? numberAt(bytes, 300, 3) : -1;
    return str(env, km < 0 ? "" : std::to_string(km));
}

// ECM part number: 5A 87 and 10 ASCII bytes
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_EcmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, identification(env, answer, 0x87, 2, 10));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_MootorFaultDiiselJNI(JNIEnv *env, jobject, jstring code) {
    return str(env, describe(ENGINE_FAULTS, text(env, code)));
}

// The selected code with whether it is present now (status bit 0x80) or only stored
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_FaultSubJNI(JNIEnv *env, jobject, jstring code, jstring answer) {
    long status = detailValue(env, answer, 3, 1);
    if (status < 0) return str(env, text(env, code));
    return str(env, text(env, code) + (status & 0x80 ? " present" : " stored"));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_FaultLisaDefectJNI(JNIEnv *env, jobject, jstring answer) {
    long status = detailValue(env, answer, 3, 1);
    if (status < 0) return str(env, "");
    long defect = status & 0x0F;
    return str(env, defect > 0 && defect <= 4 ? DEFECTS[defect] : "Unknown defect " + std::to_string(defect));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_FaultLisaFreqJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 4, 1, 1, 0, 0, ""));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_FaultLisaRpmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 5, 2, 1, 0, 0, " rpm"));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_FaultLisaQtyJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 7, 2, 0.01, 0, 2, " mg"));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_FaultLisaEctJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 9, 1, 1, -40, 0, " C"));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_FaultLisaBatteryJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 10, 1, 0.1, 0, 1, " V"));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_FaultLisaKmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 11, 3, 1, 0, 0, " Km"));
}

// Engine speed from the first test's answer: 61 40 and 2 bytes of rpm
JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_KasRpmJNI(JNIEnv *env, jobject, jstring answer) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    return (jint) numberAt(bytes, 2, 2);
}

// The local identifier that the answer names for the next request of a test
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_PihustidEdasiJNI(JNIEnv *env, jobject, jstring answer) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    return str(env, bytes.size() > 2 && bytes[2] >= 0 ? hexByte(bytes[2]) : "");
}


JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_GearBoxFaultReadDiiselJNI(JNIEnv *env, jobject, jint step, jstring s) {
    return str(env, gearboxRequest(step, text(env, s)));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_VindekooderJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, identification(env, answer, 0x90, 2, 17));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_PartJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, identification(env, answer, 0x87, 2, 10));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_HwJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, gearboxYear(env, answer, 12));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_SwJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, gearboxYear(env, answer, 13));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_GearBoxFaultDiiselJNI(JNIEnv *env, jobject, jstring code) {
    return str(env, describe(GEARBOX_FAULTS, text(env, code)));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_ErrorCountJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 3, 1, 1, 0, 0, ""));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_WcJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 4, 1, 1, 0, 0, ""));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_DcJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 5, 1, 1, 0, 0, ""));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_FaultLisaSLPJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, gearboxName(env, answer, 6, SELECTOR, 7));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_FaultLisaPISJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, gearboxName(env, answer, 7, OFF_ON, 2));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_FaultLisaAGJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 8, 1, 1, 0, 0, ""));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_FaultLisaTGJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 9, 1, 1, 0, 0, ""));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_FaultLisaCGJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 10, 1, 1, 0, 0, ""));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_FaultLisaRpmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 11, 2, 1, 0, 0, " rpm"));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_FaultLisaRpmTurbJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 13, 2, 1, 0, 0, " rpm"));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_FaultLisaBatteryJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 15, 1, 0.1, 0, 1, " V"));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_FaultLisaKmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, faultDetail(env, answer, 16, 3, 1, 0, 0, " Km"));
}


JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_Jvark_SalvAkenJNI(JNIEnv *env, jobject, jstring module) {
    std::string name = text(env, module);
    j1850Address = 0;
    for (const auto &m : J1850_MODULES) {
        if (name == m.name) j1850Address = m.address;
    }
    return j1850Address;
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_DDFaultReadJNI(JNIEnv *env, jobject, jint step, jstring dd, jint index) {
    return str(env, j1850Request(step, text(env, dd), index));
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_Jvark_Kas7FJNI(JNIEnv *env, jobject, jstring answer) {
    return firstByte(env, answer);
}

// A positive answer (first byte 40 to 7E) of at least two bytes, every word one hex byte
JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_Jvark_AndmedOkJNI(JNIEnv *env, jobject, jstring answer) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    if (bytes.size() < 2 || bytes[0] < 0x40 || bytes[0] > 0x7E) return 0;
    for (int b : bytes) {
        if (b < 0) return 0;
    }
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_SoftVerJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, softwareVersion(env, answer));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_ModelYearJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, modelYear(env, answer));
}

// The part number in three reads: two BCD pairs, two BCD pairs, two letters
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_Part1JNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, digits(env, answer, 2));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_Part2JNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, digits(env, answer, 2));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_Part3JNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, letters(env, answer, 2));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_PartSingleJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, digits(env, answer, 1));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_PartSingleAscii1JNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, letters(env, answer, 1));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_BodyStyleJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "Body: ", BODY_STYLES));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_BodyStyleABS1JNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "Brakes: ", BRAKES));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_BodyStyleABS2JNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "Region: ", REGIONS));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LtSARJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "Satellite service: ", SATELLITE_SERVICES));
}

// The receiver's serial number, its first half in one record and its second in another
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LtSAR1JNI(JNIEnv *env, jobject, jstring first, jstring second) {
    std::string high = digits(env, first, 2), low = digits(env, second, 2);
    return str(env, high.empty() || low.empty() ? "" : "ESN: " + high + low);
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LtPAMJNI(JNIEnv *env, jobject, jstring answer) {
    std::vector<int> data = recordData(env, answer);
    return str(env, data.empty() ? "" : "Park assist sensors: " + std::to_string(data[0]));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LtHfmSystemJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "Hands-free: ", HANDS_FREE_SYSTEMS));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LtHfmCountryJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "Country: ", COUNTRIES));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LtHfmCodeJNI(JNIEnv *env, jobject, jstring answer) {
    std::string code = digits(env, answer, 2);
    return str(env, code.empty() ? "" : "Code: " + code);
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LTRadioSalesCodeJNI(JNIEnv *env, jobject, jstring answer) {
    std::string code = letters(env, answer, 3);
    return str(env, code.empty() ? "" : "Sales code: " + code);
}

// Fitted airbags, one bit each: driver 1, passenger 2, side curtain 4
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LTAirbagJNI(JNIEnv *env, jobject, jstring answer) {
    std::vector<int> data = recordData(env, answer);
    if (data.empty()) return str(env, "");
    static const char *const BAGS[] = {"driver", "passenger", "side curtain"};
    std::string fitted;
    for (int i = 0; i < 3; i++) {
        if (data[0] & (1 << i)) fitted += (fitted.empty() ? "" : ", ") + std::string(BAGS[i]);
    }
    return str(env, "Airbags: " + (fitted.empty() ? std::string("none") : fitted));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LTBodyYearJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, modelYear(env, answer));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LTBodyCountryJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "Country: ", COUNTRIES));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LTBodyBCMJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "BCM: ", BCM_LINES));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_EmcRegionJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "Region: ", REGIONS));
}

// Tyre pressure monitoring: bit 1 of the console's configuration record
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LTOverheadTPMJNI(JNIEnv *env, jobject, jstring answer) {
    std::vector<int> data = recordData(env, answer);
    if (data.empty()) return str(env, "");
    return str(env, data[0] & 1 ? "TPM Equipped" : "TPM Not Equipped");
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LTOverheadTPM1JNI(JNIEnv *env, jobject, jstring answer) {
    std::vector<int> data = recordData(env, answer);
    return str(env, data.empty() ? "" : "TPM sensors: " + std::to_string(data[0]));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_LTOverheadRJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, NAMED(env, answer, "Region: ", REGIONS));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Jvark_DDFaultReadVigaJNI(JNIEnv *env, jobject, jstring answer, jint index) {
    return str(env, faultSlot(text(env, answer), index));
}

// The ABS pinion factor (rpm per mile): record 40 05, two bytes
JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_AbsPFJNI(JNIEnv *env, jobject, jstring answer) {
    std::vector<int> bytes = bytesOf(text(env, answer));
    return numberAt(bytes, 0, 3) == 0x624005 ? (jint) numberAt(bytes, 3, 2) : -1;
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_AbsPfSaveJNI(JNIEnv *env, jobject, jint factor) {
    return str(env, "3B 40 05 " + hexByte(factor >> 8) + " " + hexByte(factor));
}


JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_AverageRpmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderRpm(env, answer, 0));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl1RpmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderRpm(env, answer, 1));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl2RpmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderRpm(env, answer, 2));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl3RpmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderRpm(env, answer, 3));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl4RpmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderRpm(env, answer, 4));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl5RpmJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderRpm(env, answer, 5));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl1FJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderFuel(env, answer, 1));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl2FJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderFuel(env, answer, 2));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl3FJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderFuel(env, answer, 3));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl4FJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderFuel(env, answer, 4));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_Cyl5FJNI(JNIEnv *env, jobject, jstring answer) {
    return str(env, cylinderFuel(env, answer, 5));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_MaximumValuesTempJNI(JNIEnv *env, jobject, jstring answer) {
    long raw = maximum(env, answer, 0x61, 1);
    return str(env, raw < 0 ? "" : std::to_string(raw - 40) + " C");
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_MaximumValuesRpmJNI(JNIEnv *env, jobject, jstring answer) {
    long raw = maximum(env, answer, 0x62, 2);
    return str(env, raw < 0 ? "" : std::to_string(raw));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_MaximumValuesSpeedJNI(JNIEnv *env, jobject, jstring answer) {
    long raw = maximum(env, answer, 0x63, 1);
    return str(env, raw < 0 ? "" : std::to_string(raw) + " km/h");
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_IL1JNI(JNIEnv *env, jobject, jstring answer) {
    return injectorClass(env, answer, 1);
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_IL2JNI(JNIEnv *env, jobject, jstring answer) {
    return injectorClass(env, answer, 2);
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_IL3JNI(JNIEnv *env, jobject, jstring answer) {
    return injectorClass(env, answer, 3);
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_IL4JNI(JNIEnv *env, jobject, jstring answer) {
    return injectorClass(env, answer, 4);
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_IL5JNI(JNIEnv *env, jobject, jstring answer) {
    return injectorClass(env, answer, 5);
}

// Writes the injectors' classes to record 51
JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_MootorDiiselTests_ILsaadaJNI(JNIEnv *env, jobject, jint c1, jint c2, jint c3, jint c4, jint c5) {
    return str(env, "3B 51 " + hexByte(c1) + " " + hexByte(c2) + " " + hexByte(c3) + " " + hexByte(c4) + " " + hexByte(c5));
}

}
