/*
 * A dialog preference that edits one server's connection settings (address, EPID, user, password,
 * port, name) and persists them as one string. That string is ServerParam.toString output, and
 * parseParam reads it back by reflection on ServerParam's public fields. The builder's buttons are
 * removed and a layout button is routed through onClick, which checks required fields before
 * closing. onDialogClosed then builds a new ServerParam and hands it to setServerParam, which
 * persists it only if it differs and the change listener accepts it. The password is stored
 * encoded and decoded when bound.
 */
package com.selravia.mcu.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.DeviceUtils;

import java.lang.reflect.Field;

/**
 * 可保存可读取的对象（这里是ServerParam），直接把对象保存成一个字符串
 */

public class ServerPreference extends DialogPreference implements View.OnClickListener {
    /**
     * Current value; null until an initial value is set or restored.
     */
    ServerParam serverParam;
    private EditText addressEdit, usernameEdit, passwordEdit, nameEdit;
    /**
     * Package-visible so the focus listeners in this package can fill in defaults.
     */
    EditText epidEdit;
    EditText portEdit;

    public ServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.server_prefernce_layout);
    }

    /**
     * Expects the bracketed form toString writes. The first and last characters are dropped, each
     * comma-separated pair is split at "=", and the trimmed key names a public field. For example
     * "[mAddress=a, mPort=80]" gives pairs "mAddress=a" and " mPort=80", setting mAddress to "a"
     * and mPort to 80. Any failing pair is printed and skipped, so the other fields still load.
     */
    public static ServerParam parseParam(String param) {
        ServerParam p = new ServerParam();
        param = param.substring(1, param.length() - 1);
        String[] ary = param.split(",");
        for (int i = 0; i < ary.length; i++) {
            try {
                String[] items = ary[i].split("=");
                if (items.length != 2){
                    // A pair without exactly one "=" keeps only its key and gets an empty value.
                    items = new String[]{items[0], ""};
                }
                Field f = p.getClass().getField(items[0].trim());
                // Class.toString gives the bare name for primitive types ("int") but "class ..."
                // for reference types, so only primitives match here and strings fall to the last
                // branch.
                if ("int".equalsIgnoreCase(f.getType().toString())
                        ) {
                    // An empty or non-numeric value throws here, and the field keeps its default
                    // of 0.
                    f.setInt(p, Integer.parseInt(items[1]));
                } else if ("float".equalsIgnoreCase(f.getType().toString())){
                    f.setFloat(p, Float.parseFloat(items[1]));
                } else if ("boolean".equalsIgnoreCase(f.getType().toString())) {
                    f.setBoolean(p, Boolean.parseBoolean(items[1]));
                } else {
                    f.set(p, items[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
        // Only a fresh dialog, where no focus was restored, forces the soft keyboard open.
        boolean focusRestored = false;
        if (state != null) {
            int focusId = state.getInt("key_focus_id");
            // -1 marks that no field had focus.
            if (focusId != -1) {
                // 对话框恢复时如果有焦点位置信息，则按记录的位置设定焦点
                for (View v : new View[] { addressEdit, epidEdit,
                        usernameEdit, passwordEdit, portEdit, nameEdit }) {
                    // The fields are already bound, because super.showDialog creates and binds the
                    // dialog view first.
                    if (v.getId() == focusId) {
                        focusRestored = true;
                        v.requestFocus();
                        break;
                    }
                }
            }
        }
        if (!focusRestored) {
            Window w = getDialog().getWindow();
            // 对话框创建时显示输入法
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Stops at the first empty field and marks only that one; fields checked before it lose their
     * error marks, while later fields keep any earlier mark.
     */
    private boolean validateFields(EditText ... checkitems) {
        for (EditText checkitem : checkitems) {
            if (TextUtils.isEmpty(checkitem.getText().toString())) {
                checkitem.setError(getContext().getResources()
                        .getString(R.string.invalid_edittext_value));
                return false;
            } else {
                checkitem.setError(null);
            }
        }
        return true;
    }

    public ServerParam getServerParam(){
        return this.serverParam;
    }

    public void setServerParam(ServerParam param){
        // A value equal to the current one, or one a change listener rejects, is neither kept nor
        // persisted.
        if (!objectsEqual(param, serverParam)){
            if (this.callChangeListener(param)){
                serverParam = param;
                persistString(param == null ? null : param.toString());
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        addressEdit = (EditText) view.findViewById(R.id.et_address);
        epidEdit = (EditText) view.findViewById(R.id.et_epid);
        epidEdit.setOnFocusChangeListener(new EpidFocusListener(this));
        passwordEdit = (EditText) view.findViewById(R.id.et_password);
        usernameEdit = (EditText) view.findViewById(R.id.et_username);
        portEdit = (EditText) view.findViewById(R.id.et_port);
        portEdit.setOnFocusChangeListener(new PortFocusListener(this));
        nameEdit = (EditText) view.findViewById(R.id.et_name);
        if (serverParam != null){
            addressEdit.setText(serverParam.mAddress);
            epidEdit.setText(serverParam.mEPID);
            // The stored password is encoded; it is decoded for display here and encoded again in
            // onDialogClosed.
            passwordEdit.setText(DeviceUtils.decodeHex(serverParam.mPassword));
            usernameEdit.setText(serverParam.mUserName);
            portEdit.setText(String.valueOf(serverParam.mPort));
            nameEdit.setText(serverParam.mName);
        }
    }

    @Override
    public void onClick(View v) {

        // Only the OK button is wired to this listener in onCreateDialogView; any other view id
        // takes the cancel path.
        boolean ok = v.getId() == R.id.param_edit_ok;
        // The name and password fields are not checked, because an empty name falls back to the
        // address on close.
        if (ok
                && !validateFields(addressEdit, portEdit,
                usernameEdit, epidEdit)) {
            return;
        }
        int which = (ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        // Passing the button code lets DialogPreference record whether the result was positive
        // before dismiss leads to onDialogClosed.
        super.onClick(getDialog(), which);
        getDialog().dismiss();
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        view.findViewById(R.id.param_edit_ok).setOnClickListener(this);
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult){
            ServerParam newParam = new ServerParam();
            newParam.mAddress = addressEdit.getText().toString();
            newParam.mEPID = epidEdit.getText().toString();
            newParam.mPassword = DeviceUtils.encodeBytes(passwordEdit.getText().toString());
            newParam.mUserName = usernameEdit.getText().toString();
            // The port field was checked as non-empty in onClick before any positive close.
            newParam.mPort = Integer.parseInt(portEdit.getText().toString());
            newParam.mName = nameEdit.getText().toString();
            if (TextUtils.isEmpty(newParam.mName)) {
                newParam.mName = newParam.mAddress;
            }
            setServerParam(newParam);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Clearing both buttons leaves the layout's OK button as the only way to confirm, so the
        // checks in onClick can keep the dialog open.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
            String value = getPersistedString(null);
            if (value != null){
                // Assigning the field first makes setServerParam see the same object and return
                // early. As a result, a restore neither calls listeners nor writes storage again.
                serverParam = ServerPreference.parseParam(value);
                setServerParam(serverParam);
            }
        } else {
            // Without a restore, the default value, which may be null, goes through the normal
            // listener and persist path.
            setServerParam((ServerParam) defaultValue);
        }
    }

    /**
     * Plain value holder. Its public field names are also the keys in the persisted string, so
     * renaming a field stops stored strings from loading into it.
     */
    public static class ServerParam{
        public String mAddress;
        public String mEPID;
        public String mUserName;
        public String mPassword;
        public String mName;
        public int mPort;

        @Override
        public boolean equals(Object o) {
            // Identity short-circuits to true.
            if (!super.equals(o)){
                if (!(o instanceof ServerParam)) {
                    return false;
                }
                ServerParam sp = (ServerParam) o;
                // Compares all six fields, with the password in its encoded form.
                return ServerPreference.objectsEqual(mAddress, sp.mAddress)
                        && ServerPreference.objectsEqual(mEPID, sp.mEPID)
                        && ServerPreference.objectsEqual(mUserName, sp.mUserName)
                        && ServerPreference.objectsEqual(mPassword, sp.mPassword)
                        && ServerPreference.objectsEqual(mName, sp.mName)
                        && mPort == sp.mPort;
            }
            return true;
        }

        @Override
        public String toString() {
            // The output format (brackets, ", " separators and name=value pairs) is what
            // parseParam takes apart, so the two must change together.
            StringBuilder sb = new StringBuilder("[");
            sb.append("mAddress=")
                    .append(mAddress);
            sb.append(", mEPID=")
                    .append(mEPID);
            sb.append(", mUserName=")
                    .append(mUserName);
            sb.append(", mPassword=")
                    .append(mPassword);
            sb.append(", mName=")
                    .append(mName);
            sb.append(", mPort=")
                    .append(mPort);
            sb.append("]");
            return sb.toString();
        }
    }
}
