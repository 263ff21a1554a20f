/*
 * Lets the user pick one option for a form field, whose JSON definition arrives in the intent, and
 * then runs the field's server callback if it has one. Options come from the field's values array;
 * a pick is stored through App.addField and App.addGroupedField before doCallbacks runs. A
 * group_callback (request 1) returns a new field definition. It is shown in place when the current
 * field has no values; otherwise it opens in a nested instance of this activity, whose result is
 * passed straight back. A plain callback (request 2) finishes with its response. Failures finish
 * with RESULT_CANCELED and a finish flag, which nested instances pass up to their parents.
 */
package ro.mimevan;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPageFieldActivity extends BaseListActivity implements OnTaskCompleted {

	// Widgets
	ListView lv;
	TextView tvTitle;
	LinearLayout llWrap;
	ImageButton ibBackButton;
	
	/**
	 * Raw JSON of the field definition, parsed into field.
	 */
	String objectString;
	String lastName;
	/**
	 * Passed to App.addField and returned to the caller unchanged.
	 */
	boolean isExtra;
	/**
	 * Carried through nested instances and back to the caller unchanged.
	 */
	String finalField;
	
	/**
	 * Returned to the caller; stays -1 when the intent does not supply it.
	 */
	int viewId;
	ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
	/**
	 * Starts empty, so optString reads return empty strings when extras are missing or the JSON is
	 * bad.
	 */
	JSONObject field = new JSONObject();

	// Avoid double clicking an item
	private long mLastClickTime = 0;
	
	
	@Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
      super.onStop();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_page_field);

		viewId = -1;
		lastName = "";
		finalField = null;
		initialize();
		createList();
	}

	private void initialize() {
		Bundle gotBundle = getIntent().getExtras();

		if (gotBundle != null) {
			objectString = gotBundle.getString("objectString");
			isExtra = gotBundle.getBoolean("isExtra");
			viewId = gotBundle.getInt("viewId", -1);
			finalField = gotBundle.getString("finalField");
			// On a parse failure the title stays blank and createList sees no values. doCallbacks
			// then finds no callback, so the screen finishes OK without a callbackResult.
			try {
				field = new JSONObject(objectString);
			} catch (JSONException e) {
				
			}
		}

		llWrap = (LinearLayout)findViewById(R.id.llWrap);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(field.optString("label"));
		lv=getListView();
		ibBackButton = (ImageButton)findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewPageFieldActivity.super.onBackPressed();
			}
		});
	}

	private void createList() {
		try {
			values = new ArrayList<HashMap<String,String>>();
			// Each value must be an object with value and label keys. A missing key throws and
			// ends the screen through cancelFinish.
			if (field.optString("values").length() > 0) {
				JSONArray jsValues = new JSONArray(field.optString("values"));

				for (int i=0; i<jsValues.length(); i++) {
					JSONObject jsObValue = jsValues.getJSONObject(i);
					HashMap<String,String> mp = new HashMap<String,String>();

					mp.put("id", jsObValue.getString("value"));
					mp.put("name", jsObValue.getString("label"));

					values.add(mp);
				}

				// isFilter is false, so the checkmark follows App.getField for the field's key.
				ListAdapter adapter = new OptionListAdapter(NewPageFieldActivity.this, field.optString("field"), false, false, values, R.layout.filter_new_page, R.drawable.checkmark,  "");

				setListAdapter(adapter);
				getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
					    // Avoid double clicking an item
					    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
					        return;
					    }
					    mLastClickTime = SystemClock.elapsedRealtime();
						// The id is read from the row's hidden tvId, which the adapter fills from
						// the map's id.
						String id = ((TextView) view.findViewById(R.id.tvId)).getText().toString();
						lastName = ((TextView) view.findViewById(R.id.tvName)).getText().toString();
	
						App.addField(field.optString("field"), id, lastName, isExtra);

						App.addGroupedField(field.optString("field"), lastName);
						
						doCallbacks();

					}
				});
			} else {
				  // A field with no values goes straight to its callback.
				  doCallbacks();
			}

		}  catch (Exception e) {
			cancelFinish();
		}
	}
	
	/**
	 * Picks the callback name and request id: group_callback wins and uses id 1, while callback
	 * uses id 2. Parameter values always come from App.getField for each group_fields name. The
	 * keys are those same names for id 1, or the names mapped through App.getCallBackMapping for
	 * id 2.
	 */
	private void doCallbacks() {
		int id;
		String callback = "";
		
		if (field.optString("group_callback").length() > 0) {
			callback = field.optString("group_callback");
		} else if (field.optString("callback").length() > 0) {
			callback = field.optString("callback");
		}
		
		id = field.optString("group_callback").length() >0 ? 1 : 2;

		if (callback.length()>0) {

	        HashMap<String,String> params = new HashMap<String,String>();
	        
	        JSONArray groupFields = field.optJSONArray("group_fields");

	        int len = groupFields == null ? 0 : groupFields.length();
	        String[] fieldsToSend = new String[len];
	        if (len > 0) {
	        	for (int i=0; i<len; i++) {
	        		if (id == 1) {
	        			fieldsToSend[i] = groupFields.optString(i);
	        		} else {
	        			fieldsToSend[i] = App.getCallBackMapping().get(groupFields.optString(i));
	        		}
	                params.put(fieldsToSend[i], App.getField(groupFields.optString(i), false));
	        	}
	        }
			
			server.groupCallback(callback, params, this, id);
			
		} else {
			// With no callback the screen returns OK at once, with an empty result.
			onResultOk("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Request 1 is a nested instance of this screen. Its OK extras are forwarded as they are.
		// A cancel with a finish flag, which defaults to true when the extra is absent, cancels
		// this screen too. A cancel without data leaves this screen open for another pick.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Intent returnIntent = new Intent();
				returnIntent.putExtras(data);
				setResult(RESULT_OK,returnIntent);     
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				if (data != null) {
					boolean finish = data.getBooleanExtra("finish", true);
					if (finish)
						cancelFinish();
				}
			}
		}
	}
	private void cancelFinish() {
		Intent newIntent = new Intent ();
        // The parent's onActivityResult reads this flag to decide whether to cancel as well.
        newIntent.putExtra("finish", true);
		setResult(RESULT_CANCELED, newIntent);
		finish();
    }
	
	private void onResultOk(String callbackResult) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("viewId", viewId);
		returnIntent.putExtra("isExtra", isExtra);
		returnIntent.putExtra("finalField", finalField);
		
		// callbackResult is added only when it is non-empty.
		if (callbackResult.length() > 0)
			returnIntent.putExtra("callbackResult", callbackResult);

		setResult(RESULT_OK, returnIntent);   

		finish();
	}

	@Override
    public void onTaskCompleted(int id, Object result) {
        switch (id) {
            case 1:
            	
            	dismissDialog();

            	try {
                	// When the current field had no options, the response replaces it and the list
                	// is rebuilt here. Otherwise the response opens a nested instance with the
                	// same pass-through extras.
                	int valuesLength = field.optString("values").length();
        			if (valuesLength == 0) {
        				field = new JSONObject((String)result);
        				createList();

        			} else {
        				Intent intent = new Intent(this, NewPageFieldActivity.class);
        				intent.putExtra("isExtra", isExtra);
        				intent.putExtra("objectString", (String)result);
        				intent.putExtra("viewId", viewId);
        				intent.putExtra("finalField", finalField);
        				startActivityForResult(intent, 1);
        			}
            	} catch (JSONException e) {
    				cancelFinish();
    			}

                break;

            case 2:
            	// The plain callback's raw response becomes the callbackResult.
            	onResultOk((String)result);

                break;
            default:
                break;
        }
    }
	
    @Override
    public void onPreExecuteTask(int callbackId) {
        switch (callbackId) {
            case 1:
                // Only group callbacks show a loading dialog, which case 1 of onTaskCompleted
                // dismisses.
                showDialog(null, R.string.loading);
                break;
            default:
                break;
        }
    }
}
