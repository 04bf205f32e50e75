/*
 * Wraps one private SharedPreferences file with typed accessors for a locale, a first-run flag and
 * three user strings. Reads go through the outer class's field methods, which carry defaults of ""
 * and false. Writes go through edit(), whose nested editor exposes the same keys for chained put
 * calls. The two classes must use identical key strings, or values written by one will not be seen
 * by the other.
 */
package com.up5.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class Preferences_
    extends SharedPreferencesHelper
{

    public Preferences_(Context context) {
        // The file name is the context's class name, minus the package prefix, followed by
        // "_Preferences"; for package "com.up5" and class "com.up5.a.B" the file is
        // "a.B_Preferences".
        super(context.getSharedPreferences(getLocalClassName(context)+"_Preferences", Context.MODE_PRIVATE));
    }

    public PreferencesEditor_ edit() {
        return new PreferencesEditor_(getSharedPreferences());
    }

    /**
     * Strips the package prefix only when the class name starts with the package name followed by
     * '.', so "com.up5x.B" under package "com.up5" keeps its full name.
     */
    private static String getLocalClassName(Context context) {
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        int packageLen = packageName.length();
        // The length check comes before charAt, so a class name equal to the package name returns
        // early instead of reading past the end.
        if ((!className.startsWith(packageName)||(className.length() <= packageLen))||(className.charAt(packageLen) != '.')) {
            return className;
        }
        return className.substring((packageLen + 1));
    }

    /**
     * The field defaults to an empty string when the key is absent, so callers cannot tell "unset"
     * from a stored "".
     */
    public StringPrefField locale() {
        return stringField("locale", "");
    }

    public BooleanPrefField firstRun() {
        return booleanField("firstRun", false);
    }

    public StringPrefField userId() {
        return stringField("userId", "");
    }

    public StringPrefField userName() {
        return stringField("userName", "");
    }

    public StringPrefField userRefId() {
        return stringField("userRefId", "");
    }

    public static final class PreferencesEditor_
        extends EditorHelper<PreferencesEditor_>
    {

        /**
         * Package-private, so an editor can only be obtained through edit(), which passes the same
         * SharedPreferences the reader uses.
         */
        PreferencesEditor_(SharedPreferences aWrapped) {
            super(aWrapped);
        }

        public StringPrefEditorField<PreferencesEditor_> locale() {
            return stringField("locale");
        }

        public BooleanPrefEditorField<PreferencesEditor_> firstRun() {
            return booleanField("firstRun");
        }

        public StringPrefEditorField<PreferencesEditor_> userId() {
            return stringField("userId");
        }

        public StringPrefEditorField<PreferencesEditor_> userName() {
            return stringField("userName");
        }

        public StringPrefEditorField<PreferencesEditor_> userRefId() {
            return stringField("userRefId");
        }

    }

}
