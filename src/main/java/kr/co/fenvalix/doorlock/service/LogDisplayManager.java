/*
 * Turns door-lock log entries into readable text; each entry is a numeric type plus a
 * comma-separated detail string. getMessage picks a formatter by type from DisplayMap. Each
 * formatter splits the detail, maps coded fields through ResultMap, StateMap, CardMap or the
 * ModelDisplayManager, and appends an RTC reset marker. A type without a formatter, or a detail a
 * formatter can't handle, comes back unchanged, so callers still get some text. getType gives a
 * separate label per type.
 */
package kr.co.fenvalix.doorlock.service;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class LogDisplayManager {

    /**
     * Fields are split on every comma, so a field can't contain one itself; String.split also
     * drops trailing empty fields, so "a,b," yields only two.
     */
    private static final String SPLIT = ",";

    /**
     * Labels for log types; getType returns null for a type not listed here.
     */
    private HashMap<Integer, String> TypeMap = new HashMap<>();
    /**
     * Holds a formatter for each type that TypeMap labels; other types fall through to the raw
     * detail in getMessage.
     */
    private HashMap<Integer, MessageFormatter> DisplayMap;
    /**
     * Maps result codes and, in type 70, the auth field too, whose values C1 to C6 name key kinds;
     * a code not listed here prints as null in the formatted text.
     */
    private HashMap<String, String> ResultMap;
    /**
     * Four-digit keys name the mode field; two-digit keys are built from characters 0 and 2 of a
     * state field, so a state such as 101 becomes key 11.
     */
    private HashMap<String, String> StateMap;
    /**
     * Card type codes used by types 71 and 77.
     */
    private HashMap<String, String> CardMap;
    private ModelDisplayManager mModelDisplayManager;

    /**
     * Only the value 1 adds the marker; any other value adds nothing. Every formatter ends its
     * text with this result.
     */
    private static String RtcReset(String rtcReset) {
        return rtcReset.equalsIgnoreCase("1") ? ",RTC RESET" : "";
    }

    /**
     * Fills the lookup tables first; the DisplayMap entries use them only later, when getMessage
     * calls a formatter.
     */
    public LogDisplayManager(Context context) {
        TypeMap.put(64, "Booting (64)");
        TypeMap.put(65, "Set Time (65)");
        TypeMap.put(66, "Set TimeZone (66)");
        TypeMap.put(67, "MobileKey Add (67)");
        TypeMap.put(68, "MobileKey Delete (68)");
        TypeMap.put(69, "MobileKey Delete All (69)");
        TypeMap.put(70, "MobileKey Authorization (70)");
        TypeMap.put(71, "Card Authorization (71)");
        TypeMap.put(72, "Key Authorization (72)");
        TypeMap.put(75, "Chage State (75)");
        TypeMap.put(76, "Metal Touch Detected (76)");
        TypeMap.put(77, "Setup Card (77)");
        TypeMap.put(79, "Operation Fail (79)");

        // Result, state and card codes are keyed by the exact text of the field, so 01 would not
        // match 1.
        ResultMap = new HashMap<>();
        ResultMap.put("0", "None");
        ResultMap.put("1", "Success");
        ResultMap.put("2", "Error_Reservation");
        ResultMap.put("3", "Error_Time");
        ResultMap.put("4", "Error_MobileKey");
        ResultMap.put("5", "Error_No MobileKey Found");
        ResultMap.put("6", "Error_Sequence Error");
        ResultMap.put("7", "Error_Thumb Turn Locked");
        ResultMap.put("8", "Error");
        ResultMap.put("9", "Error_Emergency");
        ResultMap.put("10", "Error_Blocking");
        ResultMap.put("11", "Error_Construction");
        ResultMap.put("C1", "1 MobileKey");
        ResultMap.put("C2", "2 MobileKey");
        ResultMap.put("C3", "3 Master MobileKey");
        ResultMap.put("C4", "4 Staff MobileKey");
        ResultMap.put("C5", "5 Master MobileKey");
        ResultMap.put("C6", "6 Staff MobileKey");

        StateMap = new HashMap<>();
        StateMap.put("0000", "Normal Mode");
        StateMap.put("0001", "Emergency Mode");
        StateMap.put("0010", "Blocking Mode");
        StateMap.put("0100", "Construction Mode");
        StateMap.put("1000", "Invalid Mode");
        StateMap.put("00", "_Closed_UnLocked");
        StateMap.put("10", "_Opened_UnLocked");
        StateMap.put("01", "_Closed_Locked");
        StateMap.put("11", "_Opened_Locked");

        CardMap = new HashMap<>();
        CardMap.put("10", "Guest Card");
        CardMap.put("20", "Staff Building Card");
        CardMap.put("21", "Staff Floor Card");
        CardMap.put("22", "Staff Group A Card");
        CardMap.put("23", "Staff Group B Card");
        CardMap.put("24", "Staff Maintenance Card");
        CardMap.put("30", "Master Supervisor Card");
        CardMap.put("31", "Master Emergence Card");
        CardMap.put("32", "Master Blocking Card");
        CardMap.put("33", "Master Open Card");
        CardMap.put("34", "Master Prohibit Card");
        CardMap.put("40", "Room Setup Card");
        CardMap.put("41", "Access Setup Card");
        CardMap.put("42", "Common area Setup Card");
        CardMap.put("43", "Group Setup Card");
        CardMap.put("44", "BLE Setup Card");
        CardMap.put("45", "Date,Time Setup Card");
        CardMap.put("46", "Programming Card");
        CardMap.put("47", "Touch Setup Card");
        CardMap.put("80", "MobileApp Setup");

        DisplayMap = new HashMap<>();
        // Example: detail 1.2,81,0 gives Version (1.2), then the model name for 81 followed by
        // (81), and no RTC marker.
        DisplayMap.put(64, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // Version, ModelNum, RtcReset
                String part1 = String.format(Locale.getDefault(), "Version (%s),%s", params[0], mModelDisplayManager.getModel(params[1]));
                String part2 = RtcReset(params[2]);
                return part1 + part2;
            }
        });
        DisplayMap.put(65, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // User, Time, RtcReset
                // Every T in the time becomes a space and a space is put before each +, so the
                // zone offset stands apart in the shown time.
                String part1 = String.format(Locale.getDefault(), "User (%s),Time (%s)", params[0], params[1].replace('T', ' ').replace("+", " +"));
                String part2 = RtcReset(params[2]);
                return part1 + part2;
            }
        });
        DisplayMap.put(66, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // User, TimeZone, RtcReset
                String part1 = String.format(Locale.getDefault(), "User (%s),Time Zone (%s)", params[0], params[1]);
                String part2 = RtcReset(params[2]);
                return part1 + part2;
            }
        });
        DisplayMap.put(67, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // User, Id, RtcReset
                String part1 = String.format(Locale.getDefault(), "User (%s),Id (%s)", params[0], params[1]);
                String part2 = RtcReset(params[2]);
                return part1 + part2;
            }
        });
        DisplayMap.put(68, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // User, Id, RtcReset
                String part1 = String.format(Locale.getDefault(), "User (%s),Id (%s)", params[0], params[1]);
                String part2 = RtcReset(params[2]);
                return part1 + part2;
            }
        });
        DisplayMap.put(69, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // User, Size, RtcReset
                String part1 = String.format(Locale.getDefault(), "User (%s),Size (%s)", params[0], params[1]);
                String part2 = RtcReset(params[2]);
                return part1 + part2;
            }
        });
        DisplayMap.put(70, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // User, Id, Auth, Result, State, Mode, RtcReset
                // The output order differs from the detail order: Result (field 3) comes first,
                // and Auth (field 2) is also looked up in ResultMap, so C3 shows as 3 Master
                // MobileKey. With state 101 the text reads State (101_Opened_Locked); a state
                // shorter than three characters throws, and the raw detail is returned.
                String part1 = String.format(Locale.getDefault(), "Result (%s),User (%s),Id (%s),Auth (%s),State (%s%s),Mode (%s)"
                        , ResultMap.get(params[3]), params[0], params[1], ResultMap.get(params[2]), params[4], StateMap.get("" + params[4].charAt(0) + params[4].charAt(2)), StateMap.get(params[5]));
                String part2 = RtcReset(params[6]);
                return part1 + part2;
            }
        });
        DisplayMap.put(71, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // Card, Type, Result, State, Mode, RtcReset
                // Same state handling as type 70, with the card type field resolved through
                // CardMap, e.g. 10 gives Guest Card.
                String part1 = String.format(Locale.getDefault(), "Result (%s),Card (%s),Type (%s),State (%s%s),Mode (%s)"
                        , ResultMap.get(params[2]), params[0], CardMap.get(params[1]), params[3], StateMap.get("" + params[3].charAt(0) + params[3].charAt(2)), StateMap.get(params[4]));
                String part2 = RtcReset(params[5]);
                return part1 + part2;
            }
        });
        DisplayMap.put(72, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // State, Mode, RtcReset
                // Types 72, 75 and 76 share this layout: state then mode. For example, mode 0000
                // gives Normal Mode, and an unknown mode prints as null.
                String part1 = String.format(Locale.getDefault(), "State (%s%s),Mode (%s)", params[0], StateMap.get("" + params[0].charAt(0) + params[0].charAt(2)), StateMap.get(params[1]));
                String part2 = RtcReset(params[2]);
                return part1 + part2;
            }
        });
        DisplayMap.put(75, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // State, Mode, RtcReset
                String part1 = String.format(Locale.getDefault(), "State (%s%s),Mode (%s)", params[0], StateMap.get("" + params[0].charAt(0) + params[0].charAt(2)), StateMap.get(params[1]));
                String part2 = RtcReset(params[2]);
                return part1 + part2;
            }
        });
        DisplayMap.put(76, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // State, Mode, RtcReset
                String part1 = String.format(Locale.getDefault(), "State (%s%s),Mode (%s)", params[0], StateMap.get("" + params[0].charAt(0) + params[0].charAt(2)), StateMap.get(params[1]));
                String part2 = RtcReset(params[2]);
                return part1 + part2;
            }
        });
        DisplayMap.put(77, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // User, Type, Setup, State, Mode, RtcReset
                // Setup value 0 means Erase and every other value, including an empty one, means
                // Write.
                String part1 = String.format(Locale.getDefault(), "Setup (%s),User (%s),Type (%s),State (%s%s),Mode (%s)",
                        params[2].equals("0") ? "Erase" : "Write", params[0], CardMap.get(params[1]), params[3], StateMap.get("" + params[3].charAt(0) + params[3].charAt(2)), StateMap.get(params[4]));
                String part2 = RtcReset(params[5]);
                return part1 + part2;
            }
        });
        DisplayMap.put(79, new MessageFormatter() {
            @Override
            public String format(String detail) {
                String[] params = detail.split(SPLIT); // Command, Code, Id, RtcReset
                // Fields are shown as given, with no table lookups.
                String part1 = String.format(Locale.getDefault(), "Command (%s),Code (%s),Id (%s)", params[0], params[1], params[2]);
                String part2 = RtcReset(params[3]);
                return part1 + part2;
            }
        });
        // Set after the formatters are registered; that works because the type 64 formatter reads
        // this field only when format runs, after construction.
        mModelDisplayManager = new ModelDisplayManager();
    }

    @SuppressWarnings("unused")
    public String getType(int type) {
        return TypeMap.get(type);
    }

    /**
     * Returns the formatted text, or the detail unchanged when the type has no formatter or the
     * formatter throws, for instance on too few fields or a null detail.
     */
    public String getMessage(int type, String detail) {
        MessageFormatter formatter = DisplayMap.get(type);
        if (formatter == null) {
            return detail;
        } else {
            String message;
            try {
                message = formatter.format(detail);
            } catch (Exception e) {
                e.printStackTrace();
                return detail;
            }
            return message;
        }
    }

    /**
     * One implementation per log type; format may throw on malformed detail, which getMessage
     * catches.
     */
    interface MessageFormatter {
        String format(String detail);
    }

}
