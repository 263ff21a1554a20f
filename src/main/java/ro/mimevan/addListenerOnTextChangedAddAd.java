/*
 * TextWatcher for one form field. After each edit it sends the field's text to App under its field
 * name. While the user is not authenticated, it also stores the name, phone or email field in
 * preferences. On every change it resets the gray-bordered background and keeps the current
 * padding.
 */
package ro.mimevan;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class addListenerOnTextChangedAddAd implements TextWatcher{
    EditText mEt;
    String fieldName="";
    boolean isExtra=false;
    /**
     * fn picks which preference, if any, is updated; extra is passed to App.addField unchanged.
     */
    public addListenerOnTextChangedAddAd(EditText editText,String fn, boolean extra) {
       mEt=editText;
       isExtra=extra;
       fieldName=fn;
    }
    @Override
    public void afterTextChanged(Editable s) {
      //trimitem textul la App
      App.addField(fieldName,s.toString(),s.toString(),isExtra);

        //stocam in pref si variabile statice
          if(App.isAuthenticated()==false){
          // Only these three field names are stored; any other field only goes through addField.
          if(fieldName.equals("nume")){
                 App.setPrefUsername(s.toString());
                 }
          if(fieldName.equals("telefon")){                
                 App.setPrefPhone(s.toString());
                 }
          if(fieldName.equals("email")){
                 App.setPrefEmail(s.toString());
                 }
           
          }
          //sfarsit stocare variabile preferinte si statice
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      //se pune fundalul oricum
        int pL=mEt.getPaddingLeft(),
            pT=mEt.getPaddingTop(), 
            pR=mEt.getPaddingRight(), 
            pB=mEt.getPaddingBottom();
        // Padding is saved and restored because setting the background can overwrite it.
        mEt.setBackgroundResource(R.drawable.v2_border_gray_input);
        mEt.setPadding(pL, pT, pR, pB);
      
    }

}
