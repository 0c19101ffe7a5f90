package bas.com;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Settings screen whose layout and controls depend on the saved "option" preference: "photo" or
 * "text". For any other value no content view is set and no controls are wired.
 */
public class SpecialSettings extends Activity {

	//Class objects 
	Context context;
	SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  //Init objects
	  context = this;
	  settings = PreferenceManager.getDefaultSharedPreferences(this);
	  final Resources res = getResources();
	  
	  // Empty default means a missing "option" matches neither branch.
	  String option = settings.getString("option", "");
	  
	  //Layout photo
	  	  if( option.equals("photo") ){
		  setContentView(R.layout.special_settings_photo);
		  
		  //Load list of photos
		  {
			  
			  //Get saved photo count
			  int photoCount = settings.getInt("photoCount", 10);
			  
			  //Get number array
			  final RadioGroup numbers = findViewById(R.id.special_photo_count);
			  // Each button label is parsed as an integer and saved. On restore the checked child
			  // is photoCount/5 - 1, so child i must be labelled 5*(i+1). The default 10 checks
			  // child 1, and an unmatched saved value can index past the group.
			  for(int i=0; i<numbers.getChildCount(); i++){
				  final View view = numbers.getChildAt(i);				  
				  //Click listener save option
				  view.setOnClickListener(new View.OnClickListener() {
				     @Override
				     public void onClick(View v) {
				    	  //Save option
						  SharedPreferences.Editor edit = settings.edit();
						  // A label that is not a plain integer throws NumberFormatException on
						  // click.
						  int value = Integer.parseInt( (String) ((RadioButton) view).getText() );
						  edit.putInt("photoCount", value);
						  edit.apply();
				     }
				  });
			  }
			  //get index of photo count
			  int index = (photoCount/5) - 1;
			  //Check
			  numbers.check(numbers.getChildAt(index).getId());
		  }//Load list of photos
	  
	  
	  
		  
		  //Transition set
		  {
			  
			  RadioGroup transitions = findViewById(R.id.special_photo_transition);
			  
			  //Get saved transition
			  String transitionType = settings.getString("transitionType", "slide");
			  
			  //Get transition arr
			  final String[] transitionTypes = res.getStringArray(R.array.transitionTypes);
			  final String[] transitionAbbr = res.getStringArray(R.array.transitionAbbr);
			  
			  //Set text
			  for(int i=0; i<transitions.getChildCount(); i++){

				  // Labels come from transitionTypes by position, so both arrays need at least as
				  // many entries as the group has children.
				  RadioButton view = (RadioButton) transitions.getChildAt(i);
				  
				  //Set text
				  view.setText(transitionTypes[i]);  
				  
				  //Click listener save option
				  view.setOnClickListener(new View.OnClickListener() {
				     @Override
				     public void onClick(View v) {
				    	  //Find index
				    	  int index = Module.indexOf(((RadioButton) v).getText(), transitionTypes);
				    	  
				    	  //Save option
						  SharedPreferences.Editor edit = settings.edit();
						  // transitionTypes and transitionAbbr are parallel. The displayed name is
						  // looked up, but its abbreviation is stored, and the restore looks up
						  // the abbreviation.
						  edit.putString("transitionType", transitionAbbr[index]);
						  edit.apply();
				     }
				  });
			  }

			  //Check saved transition
			  transitions.check( transitions.getChildAt(Module.indexOf(transitionType, transitionAbbr)).getId() );
		  }//Transition set
		  
		  
		  
		  
		  //Frames set
		  {
			  
			  //Get saved frame rate
			  int frames = settings.getInt("photoFrames", 10);
			  
			  //Get number array
			  final RadioGroup numbers = findViewById(R.id.special_photo_rate);
			  // Same mapping as photo count: the checked child is frames/5 - 1, so the default 10
			  // checks child 1.
			  for(int i=0; i<numbers.getChildCount(); i++){
				  final View view = numbers.getChildAt(i);				  
				  //Click listener save option
				  view.setOnClickListener(new View.OnClickListener() {
				     @Override
				     public void onClick(View v) {
				    	  //Save option
						  SharedPreferences.Editor edit = settings.edit();
						  int value = Integer.parseInt( (String) ((RadioButton) view).getText() );
						  edit.putInt("photoFrames", value);
						  edit.apply();
				     }
				  });
			  }
			  //get index of frame rate
			  int index = (frames/5) - 1;
			  //Check
			  numbers.check(numbers.getChildAt(index).getId());
		  }//Frames set

		  
		  
		  
		  
		  //Pause set
		  {
			  
			  //Get saved pause
			  float photoPause = settings.getFloat("photoPause", 1);
			  //Get pause array
			  final String[] pauseArr = res.getStringArray(R.array.photoPause);
			  
			  //Get pause radio group
			  final RadioGroup numbers = findViewById(R.id.special_photo_pause);
			  // Restore compares String.valueOf(float) with pauseArr. Entries must therefore be in
			  // Float.toString form; the default 1 becomes "1.0", not "1".
			  for(int i=0; i<numbers.getChildCount(); i++){
				  final View view = numbers.getChildAt(i);				  
				  //Click listener save option
				  view.setOnClickListener(new View.OnClickListener() {
				     @Override
				     public void onClick(View v) {
				    	  //Save option
						  SharedPreferences.Editor edit = settings.edit();
						  // This parses the clicked label, so labels must also be valid floats.
						  float value = Float.parseFloat( (String) ((RadioButton) v).getText() );
						  edit.putFloat("photoPause", value);
						  edit.apply();
				     }
				  });
			  }
			  //get index of pause
			  int index = Module.indexOf(String.valueOf(photoPause), pauseArr);
			  //Check
			  numbers.check(numbers.getChildAt(index).getId());
		  }//Pause set
		  
		  
		  
		  
		  //Quality set
		  {
			  
			  //Get saved quality
			  int photoQuality = settings.getInt("photoQuality", 20);
			  //Get quality array
			  final String[] qualityArr = res.getStringArray(R.array.photoQuality);
			  
			  //Get quality radio group
			  final RadioGroup numbers = findViewById(R.id.special_photo_quality);
			  // Quality is stored as label index * 10 and restored as quality / 10. For example,
			  // the default 20 checks child 2, and clicking child 3 stores 30.
			  for(int i=0; i<numbers.getChildCount(); i++){
				  final View view = numbers.getChildAt(i);				  
				  //Click listener save option
				  view.setOnClickListener(new View.OnClickListener() {
				     @Override
				     public void onClick(View v) {
				    	  //Index quality
				    	  int qualityIndex = Module.indexOf((String) ((RadioButton) v).getText(), qualityArr);
				    	  int quality = qualityIndex*10;
				    	  
				    	  //Save option
						  SharedPreferences.Editor edit = settings.edit();
						  edit.putInt("photoQuality", quality);
						  edit.apply();
				     }
				  });
			  }
			  //get index of quality
			  int index = photoQuality/10;
			  //Check
			  numbers.check(numbers.getChildAt(index).getId());
		  }//Quality set

		  
		  
	  }//Layout photo
	  
	  
	  //Layout text settings
	  else if( option.equals("text") ){
		  setContentView(R.layout.special_settings_text);
		  //Edit text
		  {
			  //Edit text
			  EditText edit = findViewById(R.id.special_text_text);
			  String textStr = settings.getString("textText", "");
			  // The text is set before the watcher is attached, so restoring it does not write it
			  // back.
			  edit.setText(textStr);
			  
			  //Textwatch listener
			  edit.addTextChangedListener(new TextWatcher() {
				   public void afterTextChanged(Editable s) {}
				   public void beforeTextChanged(CharSequence s, int start,	int count, int after) {}
				   // This saves on every change, so the stored text always matches the field.
				   public void onTextChanged(CharSequence s, int start,	int before, int count) {
					   //Save text in Shared preferences
					   SharedPreferences.Editor edit = settings.edit();
					   edit.putString("textText", s.toString());
					   edit.apply();
				   }
			   });
		  }//Edit text
		  
		  
		  
		  
		  //Checkbox random color
		  {
			  //Set checkbox
			  final boolean randomColors = settings.getBoolean("textRandomColors", false);
			  final CheckBox checkbox = findViewById(R.id.special_text_random_colors);
			  // Restored before the listener is attached, so the initial state causes no save or
			  // extra setColorOptions call.
			  checkbox.setChecked(randomColors);
			  //Checkbox listener
			  checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				    	//Save state of checkbox
				    	SharedPreferences.Editor edit = settings.edit();
				    	edit.putBoolean("textRandomColors", isChecked);
				   		edit.apply();
				   		
				   		//Set color options
				   		setColorOptions(isChecked);
				    }
				});
		  }//Checkbox random color
		  
		  
		  //Select text color
		  {
			  //set button color as text color
			  int textColor = settings.getInt("textColor", Color.WHITE);
			  Button button = findViewById(R.id.special_text_color);
			  button.setBackgroundColor(textColor);
		  }//Select text color
		  
		  
		  
		  
		  //Select text background
		  {
			  //set button color as background color
			  int backgroundColor = settings.getInt("textBackground", Color.BLACK);
			  Button button = findViewById(R.id.special_text_background);
			  // Runs after both buttons are coloured, so the enabled state and panel colour match
			  // the saved checkbox state on open.
			  button.setBackgroundColor(backgroundColor);
		  }//Select text background
		  
		  
		  
		  //Set color options
		  setColorOptions(settings.getBoolean("textRandomColors", false));
		  
		  
		  //Radiogroup - Text size
		  {
			  
			  //Get saved text size
			  int textSize = settings.getInt("textSize", 50);
			  //Get size array
			  final String[] sizeArr = res.getStringArray(R.array.textSize);
			  
			  //Get size radio group
			  final RadioGroup numbers = findViewById(R.id.special_text_size);
			  for(int i=0; i<numbers.getChildCount(); i++){
				  final View view = numbers.getChildAt(i);				  
				  //Click listener save option
				  view.setOnClickListener(new View.OnClickListener() {
				     @Override
				     public void onClick(View v) {
				    	  //Save option
				    	  int index = Module.indexOf((String) ((RadioButton) v).getText(), sizeArr);
				    	  // Size = index * 20 + 30; for example, child 2 saves 70. Restore inverts
				    	  // this with (size - 30) / 20, so the default 50 checks child 1.
				    	  index = index * 20 + 30;
						  SharedPreferences.Editor edit = settings.edit();
						  edit.putInt("textSize", index);
						  edit.apply();
				     }
				  });
			  }
			  //get index of text size
			  int index = (textSize - 30)/20;
			  //Check
			  numbers.check(numbers.getChildAt(index).getId());
		  }//Radiogroup - Text size
		  
		  
		  
	  }//Layout text settings
	
	}//onCreate
	
	
	/**
	 * Set text background
	 * @param view
	 */
	public void setTextBackground(final View view){
		// Opens the picker with the saved background colour, or black if none. A chosen colour is
		// saved and also painted on the button passed in, which must be a Button.
		new ColorPickerDialog(context, new ColorPickerDialog.OnColorChangedListener() {
	   	 	public void colorChanged(String key, int color) {
	   	 		//save color
	   		 	SharedPreferences.Editor edit = settings.edit();
	   		 	edit.putInt("textBackground", color);
	    	 	edit.apply();
	   	 		//set start button color
	   	 		((Button) view).setBackgroundColor(color);
	    	}
	   },"textBackground", settings.getInt("textBackground", Color.BLACK), Color.BLACK).show();
	}//Set text background
	
	
	
	/**
	 * Set text color
	 * @param view
	 */
	public void setTextColor(final View view){
		// Same as the background picker, but for "textColor" with white as the default.
		new ColorPickerDialog(context, new ColorPickerDialog.OnColorChangedListener() {
	   	 	public void colorChanged(String key, int color) {
	   	 		//save color
	   		 	SharedPreferences.Editor edit = settings.edit();
	   		 	edit.putInt("textColor", color);
	    	 	edit.apply();
	   	 		//set start button color
	   	 		view.setBackgroundColor(color);
	    	}
	   },"textColor", settings.getInt("textColor", Color.WHITE), Color.WHITE).show();
	}//Set text color
	
	
	
	/**
	 * Set color options
	 * @param randomColors - Random colors
	 */
	private void setColorOptions(boolean randomColors){
		//text color and background selectors
		Button textColor = findViewById(R.id.special_text_color);
		Button textBackground = findViewById(R.id.special_text_background);
		
		//If checkbox true, disable text color
		textColor.setEnabled(!randomColors);
		// When random colours are on, both pickers are disabled.
		textBackground.setEnabled(!randomColors);
		
		//Set linear layout background color
		LinearLayout colors = findViewById(R.id.special_text_colors_ll);
		// Light grey when random colours are on, dark grey otherwise.
		colors.setBackgroundColor( randomColors ? Color.LTGRAY : Color.parseColor("#333333"));
	}//Set color options
	
	
}//Special settings class
