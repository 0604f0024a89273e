/*
 * Listens for Android broadcasts that match a configured action and optional category, and passes
 * their data to native code. open parses action_name, action_category_name and a list of
 * "name(type)" field specs into PBroadcastReceaverDataField entries. It then registers a
 * PBroadcastReceaverWraper built from this object and that map on the activity. close unregisters
 * it, and sendData forwards a string to native code along with m_CallObject.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.content.IntentFilter;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.util.HashMap;

public class PBroadcastReceaver extends PIODevice {
    private static native void PBroadcastReceaverSendData(long callObject, byte[] data);
    private static native void PBroadcastReceaverSendString(long callObject, String data);

    /**
     * Set only after registration succeeds, so a failed open leaves the object closed.
     */
    private boolean isOpenedResult = false;
    private String m_ActionName = "";
    private String m_ActionCategoryName = "";
    private HashMap<String, PBroadcastReceaverDataField> m_fields = new HashMap<String, PBroadcastReceaverDataField>();
    private PBroadcastReceaverWraper m_Receaver = null;


    PBroadcastReceaver(Activity activity, long callObject) {
        super(activity, callObject);
        PLogger.write("PBroadcastReceaver <init> start");
        PLogger.write("PBroadcastReceaver <init> end");
    }

    public boolean isOpened() {
        return isValid() && isOpenedResult;
    }

    //----------------------------------------------------------
    // shared part
    public boolean open(String strParams) {
        PLogger.write("PBroadcastReceaver::open: start " + strParams);
        if (!isValid()) {
            PLogger.write("PBroadcastReceaver::open: PBroadcastReceaver !isValid()");
            setLastError(150, "Object is not initialized");
            return false;
        }
        if(isOpened()) {
            PLogger.write("PBroadcastReceaver::open: PBroadcastReceaver isOpened()");
            setLastError(200, "already opened");
            return false;
        }

        PParameters parameters = PParameters.fromStringList(strParams);
        // The previous field set is dropped before parsing, so only the fields given in this open
        // are used.
        m_fields.clear();
        m_ActionName = parameters.getValue("action_name").toStringVal();
        m_ActionCategoryName = parameters.getValue("action_category_name").toStringVal();

        // field specs: "name(type),name(type),..."
        String allFields = parameters.getValue("fields").toStringVal();
        // For example, "code(9),count(5)" gives two fields: code with type 9 and count with type
        // 5.
        String[] fieldSpecs = allFields.split(",");

        for(int i=0; i<fieldSpecs.length; i++)
        {

            try {
                String[] splited = fieldSpecs[i].split("\\(");
                // A spec without "(" or with more than one, such as "a(1)(2)", is logged and
                // skipped; the rest of the list is still parsed.
                if(splited.length!=2) throw new Exception("bad filed format");
                String fieldName = splited[0];
                String fieldTypeText = splited[1];
                // All ")" characters are removed before parsing, so "5)" becomes 5; a non-numeric
                // type throws and the field is skipped.
                int fieldType = Integer.parseInt(fieldTypeText.replaceAll("\\)", ""));
                m_fields.put(fieldName, new PBroadcastReceaverDataField(fieldName, fieldType));
            }
            catch(Exception e)
            {
                PLogger.write("PBroadcastReceaver::open: field passed over: " + fieldSpecs[i] + "; " + e.getMessage());
            }
        }

        // check base params
        if(m_ActionName.isEmpty() || m_fields.size()==0) {
            setLastError(150, "Bad paramters. Not initialized properly.");
            return false;
        }

        // The native library is loaded before registration, so the native calls can run from the
        // first broadcast on.
        PLibLoader.loadDelayed();
        m_Receaver = new PBroadcastReceaverWraper(this, m_fields);
        IntentFilter filter = new IntentFilter(m_ActionName);
        if (!m_ActionCategoryName.isEmpty()) {
            filter.addCategory(m_ActionCategoryName);
        }
        m_Activity.registerReceiver(m_Receaver, filter);

        isOpenedResult = true;
        return isOpened();
    }

    public void close() {
        PLogger.write("PBroadcastReceaver::close: close begin");
        if (!isOpened()) {
            PLogger.write("PBroadcastReceaver::close: PBroadcastReceaver already closed");
            return;
        }

        // Unregisters the same wrapper instance that open registered.
        m_Activity.unregisterReceiver(m_Receaver);

        isOpenedResult = false;
    }

    public String actionName() {
        return m_ActionName;
    }

    public String actionCategoryName() {
        return m_ActionCategoryName;
    }
    //--------------------------------------------------------
    // internals

    void sendData(String data) {
        PLogger.write("PBroadcastReceaver::sendData:  start");
        try {
            PLogger.write("PBroadcastReceaver::sendData: [" + m_CallObject + "] " + data);
            PBroadcastReceaverSendString(m_CallObject, data);
            PLogger.write("PBroadcastReceaver::sendData: PBroadcastReceaver data sent");
        } catch (Exception e) {
            PLogger.write("PBroadcastReceaver::sendData: " + e.getMessage());
        }
        PLogger.write("PBroadcastReceaver::sendData: PBroadcastReceaver end");
    }

}
