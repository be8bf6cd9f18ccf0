/*
 * Builds, checks, resets and writes out the audit fields that a company has set up for a goods
 * received entry. The constructor loads the field definitions once. AddUserFields turns each
 * definition for the current level into a row in a caller's LinearLayout: a label plus a spinner,
 * a checkbox or an edit text. Each input view is tagged with its definition's index in UserFields,
 * and each required row is tagged 1. ValidateUserFields, ResetUserFields and GetUserFields later
 * walk that same layout and use those tags to find each view's definition. AddUserFields must
 * therefore populate the layout before the other three are called on it, and UserFields must keep
 * its order in between, or the tags point at the wrong definitions.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class POPGRNAuditFields {

    private Context mContext;
    private Database db;
    private int mCompany = 0;
    private int mLevel;
    /**
     * Definitions loaded by the constructor. The index into this list is the tag stored on every
     * input view, so the later methods rely on it keeping the same order it had when AddUserFields
     * ran.
     */
    ArrayList<StructUserFields> UserFields = new ArrayList<StructUserFields>();

	public POPGRNAuditFields(Context context, int company_id, int level) {
        this.mContext = context;
        this.mCompany = company_id;
        this.mLevel = level;
        db = new Database(mContext);
        // Replaces the initial empty list with the definitions for the "popgrnaudit" set of this
        // company; every later method indexes into this result.
        UserFields = db.getUserFields("popgrnaudit", mCompany);
	}

    //Only fields matching this level are added
    public void AddUserFields(final LinearLayout layoutFields) {

        // Hides the layout only when there are no definitions at all. If definitions exist but
        // none match mLevel, or all are type 5, the layout is still made visible and simply stays
        // empty.
        if (UserFields.size() == 0) {
            layoutFields.setVisibility(View.GONE);
        } else {
            //Add a layout with label and field for each user field
            layoutFields.setVisibility(View.VISIBLE);

            for(int i = 0; i < UserFields.size(); i++) {

                final StructUserFields field = UserFields.get(i);
                //Skip type 5 fields and fields of other levels
                if (field.getType() != 5 && field.getLevel() == mLevel) {
                    LinearLayout layoutLabelField = new LinearLayout(mContext);
                    layoutLabelField.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (field.getRequired() == 1) {
                        // ValidateUserFields reads this row tag to decide whether to check the
                        // row; a row that is not required gets no tag at all.
                        layoutLabelField.setTag(1);  //1=required
                    }


                    //Add a label for the field
                    final TextView label = new TextView(mContext);
                    label.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (field.getRequired() == 1) {
                        label.setText(field.getLabel() + " *");
                    } else {
                        label.setText(field.getLabel());
                    }
                    // The label tag keeps the bare label without the " *" marker, so
                    // ValidateUserFields can build its "must be entered" message from it.
                    label.setTag(field.getLabel());
                    label.setTextSize(20);


                    //if field has validation, add dropdown
                    if (!field.getValidation().equals("")) {
                        layoutLabelField.setOrientation(LinearLayout.VERTICAL);
                        final Spinner spinner = new Spinner(mContext);
                        spinner.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        // The tag is the index into UserFields, not the row's position in
                        // layoutFields, because skipped fields leave gaps between the two.
                        spinner.setTag(i);
                        //Create array of validation items to use as dropdown list
                        //Validation is comma separated dropdown values
                        String values[] = field.getValidation().split(",");
                        // Example: validation "A,B,C" with default "B" gives the list ["", "A",
                        // "B", "C"] and defaultIndex 2. A default that matches no value leaves
                        // index 0, the blank entry. If the same value appears twice, the last
                        // match wins.
                        int defaultIndex = 0;
                        List<String> list = new ArrayList<String>();
                        // Position 0 is this blank entry. ValidateUserFields treats it as no
                        // choice made, and GetUserFields writes no element for it.
                        list.add("");
                        for(int n = 0; n < values.length; n++) {
                            list.add(values[n]);
                            if (values[n].equals(field.getDefaultValue())) {
                                //Default is based on 1st value being empty
                                defaultIndex = n+1;
                            }
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, list);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        spinner.setSelection(defaultIndex);

                        //add spinner and label to layout
                        layoutLabelField.addView(label);
                        layoutLabelField.addView(spinner);

                    }


                    //If field has no validation, add checkbox or edittext
                    else  if (field.getType() == 4) {  //Checkbox
                        // Checkbox rows are horizontal, so the label is shrunk below to wrap its
                        // content, and trailing spaces push the box away from the text.
                        layoutLabelField.setOrientation(LinearLayout.HORIZONTAL);
                        final CheckBox check = new CheckBox(mContext);

                        label.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        if (field.getRequired() == 1) {
                            label.setText(field.getLabel() + " *" + "   ");
                        } else {
                            label.setText(field.getLabel() + "   ");
                        }
                        label.setTag(field.getLabel());
                        label.setTextSize(20);

                        check.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        check.setTag(i);
                        // Only a default of exactly "1" starts the box ticked; any other value
                        // leaves it unticked.
                        if (field.getDefaultValue().equals("1")) {
                            check.setChecked(true);
                        }


                        //add checkbox and label to layout
                        layoutLabelField.addView(label);
                        layoutLabelField.addView(check);


                    } else { //normal edittext
                        layoutLabelField.setOrientation(LinearLayout.VERTICAL);
                        final EditText fieldEditText = new EditText(mContext);
                        fieldEditText.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        fieldEditText.setTag(i);
                        if (field.getType() == 0) { //text
                            //limit length
                            fieldEditText.setSingleLine(true);
                            // A size of zero or less means the text field has no length limit.
                            if (field.getSize() > 0) {
                                fieldEditText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        // Each pass removes the last character of the whole text,
                                        // not the one just typed. The setText call fires this
                                        // watcher again, so a paste that is three characters over
                                        // the limit is trimmed one character per call until it
                                        // fits.
                                        String strCheck = charSequence.toString();
                                        if (strCheck.length() > field.getSize()) {
                                            fieldEditText.setText(strCheck.substring(0, strCheck.length() - 1));
                                            // setText puts the cursor back at the start, so it is
                                            // moved to the end again.
                                            fieldEditText.setSelection(fieldEditText.getText().length());
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                            }
                        }
                        if (field.getType() == 1) { //Number
                            // The input type has no decimal flag, so this field takes whole
                            // numbers only.
                            fieldEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            fieldEditText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                    String strCheck = charSequence.toString();
                                    // Any digit after a decimal point is dropped again, so "12.5"
                                    // becomes "12.". The point itself is kept, because an empty
                                    // remainder passes the check.
                                    if (strCheck.contains(".")) {
                                        String dp = strCheck.substring(strCheck.indexOf(".") + 1);
                                        if (dp.length() > 0) {
                                            fieldEditText.setText(strCheck.substring(0, strCheck.length() - 1));
                                            fieldEditText.setSelection(fieldEditText.getText().length());
                                        }
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {

                                }
                            });
                        }
                        if (field.getType() == 2) { //Cash
                            // Cash fields allow a sign and a decimal point. The watcher below
                            // limits the decimal places to getDP and the whole part to getSize.
                            fieldEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            fieldEditText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                    String strCheck = charSequence.toString();
                                    if (strCheck.contains(".")) {
                                        String dp = strCheck.substring(strCheck.indexOf(".") + 1);
                                        //Limit DP
                                        if (dp.length() > field.getDP()) {
                                            fieldEditText.setText(strCheck.substring(0, strCheck.length() - 1));
                                            fieldEditText.setSelection(fieldEditText.getText().length());
                                        }
                                    }
                                    //Limit number length
                                    if (!strCheck.contains(".")) {
                                        if (strCheck.length() > field.getSize()) {
                                            // A minus sign gets one extra character of allowance:
                                            // with size 4, "-1234" (5 characters) stays, but
                                            // "12345" is cut to "1234".
                                            if (strCheck.contains("-")) {
                                                if (strCheck.length() > field.getSize() + 1) {
                                                    fieldEditText.setText(strCheck.substring(0, strCheck.length() - 1));
                                                    fieldEditText.setSelection(fieldEditText.getText().length());
                                                }
                                            } else {
                                                fieldEditText.setText(strCheck.substring(0, strCheck.length() - 1));
                                                fieldEditText.setSelection(fieldEditText.getText().length());
                                            }

                                        }
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {

                                }
                            });
                        }
                        if (field.getType() == 3) { //Date
                            //limit length
                            fieldEditText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                            // Dates get the same last-character trimming as text fields. The
                            // format is not checked here; it is checked later by
                            // ValidateUserFields and GetUserFields.
                            if (field.getSize() > 0) {
                                fieldEditText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        String strCheck = charSequence.toString();
                                        if (strCheck.length() > field.getSize()) {
                                            fieldEditText.setText(strCheck.substring(0, strCheck.length() - 1));
                                            fieldEditText.setSelection(fieldEditText.getText().length());
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                            }

                        }


                        //add edittext and label to layout
                        layoutLabelField.addView(label);
                        layoutLabelField.addView(fieldEditText);
                    }


                    //add to layout
                    layoutLabelField.setPadding(0,5,0,0);
                    layoutFields.addView(layoutLabelField);
                    
                }
            }
        }
		
	}

	
	/**
	 * Returns one message per failing required row, joined by newlines, or an empty string when
	 * every required row passes. Rows that are not tagged 1 are never inspected.
	 */
	public String ValidateUserFields(LinearLayout layoutFields) {
		//Validate the fields for required values

        String errorMessage = "";
        for (int i = 0; i < layoutFields.getChildCount(); i++) {
			View view = layoutFields.getChildAt(i);
            boolean isRequired = false;
            boolean canAdd = true;
			if (view instanceof LinearLayout) {
				//Check if required field
                if (Common.ToInteger(view.getTag()) == 1) {
                    isRequired = true;
                }
			}
			View focusView = null;
            // The label's tag is collected so it can be named in the message. The TextView branch
            // comes last because EditText is itself a TextView and has to be matched first.
            String requiredFieldName = "";
            boolean invalid = false;
			if (isRequired) {
				//Check if empty
				for (int y = 0; y < ((LinearLayout) view).getChildCount(); y++) {
                    View childView = ((LinearLayout) view).getChildAt(y);
                    if (childView instanceof EditText) {
						EditText editText = (EditText)childView;
						String value = editText.getText().toString();
						if (value.equals("")) {
                            canAdd = false;
							focusView = editText;
						} else {
							//check if date
							//check date in valid format
							if (UserFields.get(Common.ToInteger(editText.getTag())).getType() == 3) {
								SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
								// Strict parsing rejects day or month numbers that roll over, such
								// as day 31 in a 30-day month, instead of moving them into the
								// next month.
								format.setLenient(false);
								try {
									Date d = format.parse(((EditText) childView).getText().toString());
									// Dates that parse but fall before 30/12/1899 are also
									// reported as invalid.
									Date dOLE = format.parse("30/12/1899");
									if (d.before(dOLE)) {
                                        canAdd = false;
										focusView = (EditText) childView;
										invalid = true;
									}
								      
								} catch (Exception e) {
                                    canAdd = false;
									focusView = (EditText)childView;
                                    invalid = true;
								}
							}
						}
                    } else if (childView instanceof Spinner) {
						Spinner spinner = (Spinner)childView;
						int value = spinner.getSelectedItemPosition();
						if (value < 1) {
                            canAdd = false;
							focusView = spinner;
						}
					} else if (childView instanceof TextView) {
                        requiredFieldName += ((TextView) childView).getTag().toString();
                    }
				}
                // focusView is set on every path that clears canAdd, so in practice the two checks
                // agree.
                if (focusView != null) {
                    if (!canAdd) {
                        //field is invalid
                        String message = requiredFieldName + " must be entered";
                        if (invalid) {
                            // A bad date replaces the "must be entered" wording, because the field
                            // is not empty.
                            message = "Invalid date - format must be dd/mm/yyyy";
                        }
                        if (!errorMessage.equals("")) {
                            errorMessage += "\n";
                        }
                        errorMessage += message;

                    }

                }
			}
		}
		return errorMessage;
	}
	
	/**
	 * Restores each row to its definition's default: edit texts are always cleared, while
	 * checkboxes and spinners go back to their configured defaults. Label TextViews match none of
	 * the branches and are left alone.
	 */
	public void ResetUserFields(LinearLayout layoutFields) {
		//Clear the fields to default values
		//Loop through each child
		for (int i = 0; i < layoutFields.getChildCount(); i++) {
			View view = layoutFields.getChildAt(i);
			if (view instanceof LinearLayout) {
				//Check for the field
				for (int y = 0; y < ((LinearLayout) view).getChildCount(); y++) {
					
					View viewField = ((LinearLayout) view).getChildAt(y);
					if (viewField instanceof EditText) {
						((EditText)viewField).setText("");
					} else if (viewField instanceof CheckBox) {
                        // A checkbox is ticked when its default converts to 1, the same rule
                        // AddUserFields uses with its "1" check.
                        if (Common.ToInteger(UserFields.get(Common.ToInteger(((CheckBox) viewField).getTag())).getDefaultValue()) == 1) {
                            ((CheckBox) viewField).setChecked(true);
                        } else {
                            ((CheckBox) viewField).setChecked(false);
                        }
					} else if (viewField instanceof Spinner) {
						Spinner fieldSpinner = (Spinner) viewField;
						// getPosition finds the default among the adapter's items, so the position
						// already includes the leading blank. Example: default "B" in ["", "A",
						// "B", "C"] selects position 2.
						fieldSpinner.setSelection(((ArrayAdapter<String>)fieldSpinner.getAdapter()).getPosition(UserFields.get(Common.ToInteger(fieldSpinner.getTag())).getDefaultValue()));
					}
				}
			}
		}
	}
	
	/**
	 * Serialises the entered values as child elements of a root element and returns that as a
	 * string. Returns an empty string when there are no definitions, or when parsing, building or
	 * transforming throws; a thrown exception is printed.
	 */
	public String GetUserFields(LinearLayout layoutFields, String xml) {
		//Captures the fields from the user entered fields into the xml document
		//Initialize the xml string
        String result = "";
		if (UserFields != null) {
			if (UserFields.size() > 0) {
				try {
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc;
					Element rootElement;
					// If the xml is non-empty, it is parsed and new elements are appended after
					// whatever children its root already has; existing elements with the same name
					// are not replaced. If it is empty, a new "auditfields" root is created.
					if (!xml.equals("")) {
						//Load the xml
						InputSource input = new InputSource(
								new StringReader(xml));
						doc = dBuilder.parse(input);
						rootElement = doc.getDocumentElement();
					} else {
						//create the xml
						doc = dBuilder.newDocument();
						rootElement = doc.createElement("auditfields");
						doc.appendChild(rootElement);
					}
					//loop through the fields
					for (int i = 0; i < layoutFields.getChildCount(); i++) {
						// Reset for each row, so a row whose spinner is still on the blank entry
						// leaves name empty and adds no element.
						String name = "";
						String value = "";
						View view = layoutFields.getChildAt(i);
						if (view instanceof LinearLayout) {
							//Check for the field
							for (int y = 0; y < ((LinearLayout) view).getChildCount(); y++) {
								
								View viewField = ((LinearLayout) view).getChildAt(y);
								if (viewField instanceof EditText) {
									name = UserFields.get(Common.ToInteger(((EditText)viewField).getTag())).getFieldName();
									//Dates are stored as yyyy-MM-dd
									value = ((EditText)viewField).getText().toString();
									// Converts dd/MM/yyyy to yyyy-MM-dd by parsing the date. Text
									// that does not parse throws inside the inner try and is
									// stored as typed.
									if (UserFields.get(Common.ToInteger(((EditText) viewField).getTag())).getType() == 3) {
										if (!((EditText)viewField).getText().toString().equals("")) {
											//Convert to normal date format
											try {
												String date = ((EditText)viewField).getText().toString();
												try {
													//Date format yyyy-mm-dd
													SimpleDateFormat inFormat = new SimpleDateFormat("dd/MM/yyyy");
													inFormat.setLenient(false);
													// Reorders a strict dd/MM/yyyy value into
													// year-month-day separated by dashes. If parsing
													// fails, value keeps the text as typed.
													value = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(inFormat.parse(date));
												} catch (Exception e) {
													
												}
											} catch (Exception e2) {
												
											}	
										}
										
									}
								} else if (viewField instanceof Spinner) {
									Spinner fieldSpinner = (Spinner) viewField;
									if (fieldSpinner.getSelectedItemPosition() > 0) {
										name = UserFields.get(Common.ToInteger(fieldSpinner.getTag())).getFieldName();
										value = fieldSpinner.getSelectedItem().toString();
									}
								} else if (viewField instanceof CheckBox) {
                                    name = UserFields.get(Common.ToInteger(((CheckBox) viewField).getTag())).getFieldName();
                                    if (((CheckBox) viewField).isChecked()) {
                                        // Checkboxes are written as "true" or "false", not as the
                                        // "1" format used for their defaults.
                                        value = "true";
                                    } else {
                                        value = "false";
                                    }
                                }
							}

							//add the node
							if (!name.equals("")) {
								// The field name becomes the element name. A name that is not a
								// legal XML name makes createElement throw, which loses the whole
								// result to the catch. Duplicate field names give repeated sibling
								// elements.
								Element xmlElement = doc.createElement(name);
								rootElement.appendChild(xmlElement);
								xmlElement.appendChild(doc.createTextNode(value));
							}
						}
					}
		
					StringWriter writer = new StringWriter();
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					// Without the declaration, the result starts directly at the root element.
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					transformer.transform(new DOMSource(doc), new StreamResult(writer));
					result = writer.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
