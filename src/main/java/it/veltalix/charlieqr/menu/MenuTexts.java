/*
 * Gives the localized labels for one menu, read once from the repository settings for that menu
 * id. Each getter builds a key of the form menuId#PREFIX_LANG, where LANG is the uppercased first
 * part of the app language tag, with IT used when the tag can't be read. Missing entries become an
 * empty string or a fixed default. For menus other than 0, a few getters fall back to the general
 * texts from AppController.
 */
package it.veltalix.charlieqr.menu;

import android.content.Context;
import android.util.Log;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.Repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Classe che incapsula le labels del menu corrente
 */
public class MenuTexts {
    private Integer menuId;
    /**
     * Null if loading failed in the constructor; every getter checks for this and returns its
     * default.
     */
    private Map<String, String> texts;

    /**
     * open tells this constructor to open and close the repository itself; pass false when the
     * caller already has it open.
     */
    public MenuTexts(Context context, int menuId, boolean open) {
        this.menuId = menuId;

        Repository db = DataController.getInstance(context);
        try {
            if (open) db.open();

            this.texts = db.getSettings(this.menuId);
        }
        catch (Exception ex) {
            // A failed load is only logged, leaving texts null rather than failing construction.
            Log.e("GenericKVProvider", ex.getMessage(), ex);
        }
        finally {
            if (open) db.close();
        }
    }

    /**
     * Loads the texts stored under menu id 0 and opens the repository itself.
     */
    public MenuTexts(Context context) {
        this(context, 0, true);
    }


    public List<String> getMsgLines() {
        List<String> result = new ArrayList<String>();

        String suffix;
        try {
            // For a tag like "en-US" this gives "_EN". Any exception here, for example while
            // reading the tag, falls back to "_IT".
            suffix = "_"  + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "" + "_IT";
        }

        if (texts != null) {
            // Checks message slots 1 to 3 only, in order; for menu 5 in English the keys are
            // "5#MENU_MSG_1_EN" to "5#MENU_MSG_3_EN". Missing or blank lines are skipped, so the
            // list can be empty.
            for (int idx = 1; idx < 4; idx++) {
                String label = texts.get(String.format("%s#%s_%d%s", this.menuId, "MENU_MSG", idx, suffix));
                if (label != null && label.trim().length() > 0) {
                    result.add(label);
                }
            }
        }

        return result;
    }

    public String getConsLabel() {
        String suffix;
        try {
            suffix = "MENU_CONS_"  + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "MENU_CONS" + "_IT";
        }
        String result = null;

        if (texts != null) {
            // For example, menu 5 with tag "it-IT" gives the key "5#MENU_CONS_IT".
            result = texts.get(this.menuId + "#" + suffix);
        }
        if (result == null) result = "";
        return result;
    }

    public String getNotAvailableLabel() {
        String suffix;
        try {
            suffix = "MENU_NOTAV_"  + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "MENU_NOTAV" + "_IT";
        }

        String result = null;

        if (texts != null) {
            result = texts.get(this.menuId + "#" + suffix);
        }
        if (result == null) result = "";
        return result;
    }

    public String getSendDiscLabel() {
        String suffix;
        try {
            suffix = "SEND_DISC_"  + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "SEND_DISC" + "_IT";
        }

        String result = null;

        if (texts != null) {
            result = texts.get(this.menuId + "#" + suffix);

            // Menu 0 has no fallback. Other menus take the general texts' label when their own is
            // missing or blank. Unlike getMinTakeawayMsg, an exception from that call is not
            // caught here.
            if (! this.menuId.equals(0)) {
                if (result == null || result.trim().length() == 0) {
                    result = AppController.getInstance().getGeneralTexts().getSendDiscLabel();
                }
            }
        }

        if (result == null) result = "";

        return result;
    }

    public String getMinTakeawayMsg() {
        String suffix;
        try {
            suffix = "MSG_ASP_MIN_"  + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "MSG_ASP_MIN" + "_IT";
        }

        String result = null;

        if (texts != null) {
            result = texts.get(this.menuId + "#" + suffix);

            if (! this.menuId.equals(0)) {
                if (result == null || result.trim().length() == 0) {
                    try {
                        // Any exception while reading the general texts is ignored, leaving result
                        // as it was, null or blank.
                        result = AppController.getInstance().getGeneralTexts().getMinTakeawayMsg();
                    }
                    catch (Exception ex) {}
                }
            }
        }

        if (result == null) result = "";

        return result;
    }

    public String getTakeawayLabel() {
        String suffix;
        try {
            suffix = "MENU_ASPORTO_" + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "MENU_ASPORTO" + "_IT";
        }
        String result = null;

        if (this.texts != null) {
            result = this.texts.get(this.menuId + "#" + suffix);
        }
        if (result == null) result = "";

        return result;
    }

    public String getTableMenuLabel() {
        String suffix;
        try {
            suffix = "MENU_TAV_" + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "MENU_TAV" + "_IT";
        }
        String result = null;

        if (this.texts != null) {
            result = this.texts.get(this.menuId + "#" + suffix);
        }
        if (result == null) result = "";

        return result;
    }

    public String getTavBisLabel() {
        String suffix;
        try {
            suffix = "MSG_ASP_TAV_BIS_" + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "MSG_ASP_TAV_BIS" + "_IT";
        }
        String result = null;

        if (this.texts != null) {
            result = this.texts.get(this.menuId + "#" + suffix);
        }
        // The fixed default is used only when the key is absent; a stored empty value is returned
        // as is.
        if (result == null) result = "Numero asseganto:";

        return result;
    }

    public String getTableMsg() {
        String suffix;
        try {
            suffix = "MSG_ASP_TAV_" + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "MSG_ASP_TAV" + "_IT";
        }
        String result = null;

        if (this.texts != null) {
            result = this.texts.get(this.menuId + "#" + suffix);
        }
        // Uses the same key-absent default as getTavBisLabel, under the MSG_ASP_TAV prefix.
        if (result == null) result = "Numero asseganto:";

        return result;
    }

    public String getWifiLabel() {
        String suffix;
        try {
            suffix = "MENU_WIFI_" + AppController.getInstance().getLanguageTag()
                    .split("-")[0].toUpperCase()
                    .trim();
        }
        catch (Exception ex) {
            suffix = "MENU_WIFI" + "_IT";
        }
        String result = null;

        if (this.texts != null) {
            result = this.texts.get(this.menuId + "#" + suffix);
        }

        // For menus other than 0, a missing or blank label is replaced by the general texts' Wi-Fi
        // label, and any exception from that call is ignored.
        if (this.texts != null) {
            result = this.texts.get(this.menuId + "#" + suffix);

            if (! this.menuId.equals(0)) {
                if (result == null || result.trim().length() == 0) {
                    try {
                        result = AppController.getInstance().getGeneralTexts().getWifiLabel();
                    }
                    catch (Exception ex) {}
                }
            }
        }

        if (result == null) result = "";

        return result;
    }
}
