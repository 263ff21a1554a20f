/*
 * TextWatcher that, on every text change, resets an EditText's background to the gray-bordered
 * input drawable while keeping its current padding; the before and after callbacks do nothing.
 */
package ro.mimevan;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class addListenerOnTextChanged implements TextWatcher{
    EditText mEt;
    public addListenerOnTextChanged(EditText editText) {
       mEt=editText;
    }
    @Override
    public void afterTextChanged(Editable s) {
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
        // Setting a background drawable can replace the view's padding with the drawable's own, so
        // the four values are read first and put back on the next line.
        mEt.setBackgroundResource(R.drawable.v2_border_gray_input);
        mEt.setPadding(pL, pT, pR, pB);
      
    }

}
