/*
 * Keeps the welcome box flags and the message list in preferences. The list is stored as one
 * string joined with "#" and split again on load. The Context constructor loads at once, while the
 * no-argument one leaves both flags false and the list null until they are set.
 */
package com.evnotec.yqbsdk.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Welcome box settings persisted in the shared "com_evnotec_yqbsdk" preferences file.
 */
public class WelcomeInfo  {
    private boolean welcomeBox;
    private boolean welcomeHide;
    private String[] welcomeMsg;

    public boolean isWelcomeBox() {
        return welcomeBox;
    }

    public void setWelcomeBox(boolean welcomeBox) {
        this.welcomeBox = welcomeBox;
    }

    public boolean isWelcomeHide() {
        return welcomeHide;
    }

    public void setWelcomeHide(boolean welcomeHide) {
        this.welcomeHide = welcomeHide;
    }

    public String[] getWelcomeMsg() {
        return welcomeMsg;
    }

    public void setWelcomeMsg(String[] welcomeMsg) {
        this.welcomeMsg = welcomeMsg;
    }

    public WelcomeInfo(){}

    public WelcomeInfo(Context context){
        load(context);
    }

    private void load(Context context) {
        SharedPreferences spf = context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
        welcomeBox = spf.getBoolean("welcomeBox", true);
        welcomeHide = spf.getBoolean("welcomeHide", false);
        // With no list saved, the empty default comes back, and splitting it gives a one-element
        // array holding "" rather than an empty array. A message that itself contains "#" comes
        // back as several elements.
        String temp = spf.getString("welcomeMsg", "");
        if(temp != null) welcomeMsg = temp.split("#");          //暂存的时候，用“#”分割数组元素
    }

    public void save(Context context) {
        SharedPreferences spf = context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean("welcomeBox", welcomeBox);
        editor.putBoolean("welcomeHide", welcomeHide);
        if(welcomeMsg != null){
            // Example: {"Hi", "Go"} is stored as "Hi#Go". With a null list the stored key is left
            // untouched.
            String temp = "";
            for (int i=0; i<welcomeMsg.length; i++){
                temp +=welcomeMsg[i];
                if(i<welcomeMsg.length-1){
                    temp +="#";
                }
            }
            editor.putString("welcomeMsg", temp);
        }
        editor.commit();
    }
}
