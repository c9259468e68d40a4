/*
 * Turns a numeric model code from a door-lock log into display text: a name followed by the code
 * in parentheses. Codes without an entry, and text that isn't a number, fall back to the ERROR
 * name. Several codes share one name.
 */
package kr.co.fenvalix.doorlock.service;

import android.util.SparseArray;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class ModelDisplayManager {

    /**
     * SparseArray keyed by model code; get with a default avoids nulls for missing codes.
     */
    private SparseArray<String> mModelMap = new SparseArray<>();
    private static String ERROR = "ImGATE";

    /**
     * Model 이름 해석하기
     */
    public ModelDisplayManager() {
        mModelMap.put(1, "IG200");
        mModelMap.put(2, "IG200");
        mModelMap.put(3, "IG200");
        mModelMap.put(4, "IG200");
        mModelMap.put(60, "IG404");
        mModelMap.put(71, "IG3000");
        mModelMap.put(72, "IG301");
        mModelMap.put(73, "IG302");
        mModelMap.put(74, "IG400");
        mModelMap.put(75, "IG400");
        mModelMap.put(76, "IG400");
        mModelMap.put(81, "IG300A/B");
        mModelMap.put(82, "IG301");
        mModelMap.put(83, "IG302/T");
        mModelMap.put(84, "IG400");
        mModelMap.put(85, "IG400");
        mModelMap.put(86, "IG402");
        mModelMap.put(87, "IG700");
        mModelMap.put(88, "IG701");
        mModelMap.put(89, "IG403");
        mModelMap.put(90, "IG101M");
        mModelMap.put(91, "IG303");
        mModelMap.put(92, "IG404");
        mModelMap.put(93, "IG720");
        mModelMap.put(94, "IG304");
        mModelMap.put(128, "IG100M");
        mModelMap.put(129, "IG102M");
        mModelMap.put(130, "IG103M");
        mModelMap.put(140, "IG500");
        mModelMap.put(150, "IG600");
        mModelMap.put(151, "IG600");
        mModelMap.put(160, "IG700");
        mModelMap.put(161, "IG701");
        mModelMap.put(162, "IG720");
        mModelMap.put(170, "IG800");
        mModelMap.put(171, "IG800");
        mModelMap.put(190, "IG500MF");
        mModelMap.put(191, "IG600MF");
        mModelMap.put(192, "IG600MF");
        mModelMap.put(193, "IG700MF");
        mModelMap.put(194, "IG701MF");
        mModelMap.put(195, "IG720MF");
        mModelMap.put(196, "IG800MF");
        mModelMap.put(197, "IG800MF");
    }

    /**
     * Text such as 81 or -5 parses. Anything Integer.valueOf rejects, including null or a padded
     * string, is shown as code 0.
     */
    public String getModel(String number) {
        try {
            return getModel(Integer.valueOf(number));
        } catch (NumberFormatException e){
            return getModel(0);
        }
    }

    /**
     * The number is printed as given even when it is unknown: 81 gives the name stored for 81 then
     * (81), while 5 gives the ERROR name then (5).
     */
    public String getModel(int number) {
        return String.format(Locale.getDefault(), "%s (%d)", mModelMap.get(number, ERROR), number);
    }
}
