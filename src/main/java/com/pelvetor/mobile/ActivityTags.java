/*
 * Shows the shared tag list from DocIn.LIST_TAG as a reorderable list and lets the user pick a
 * filter tag or, in edit mode, add, rename, delete and drag tags. onResume copies LIST_TAG from
 * index mLockedItems onward into Move_LIST_TAG, which backs TagAdapter. Every later change is
 * applied to both lists at matching indices, offset by mLockedItems, so the two must stay in step.
 * The dialogs from onCreateDialog call DocIn to insert or rename tags, the adapter's buttons
 * delete them, and drops on the SharpListView save the new order through DocInAsyncTask. Leaving
 * by a tap, the confirm button or back goes through result(), which reports whether the filter tag
 * changed.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.mobclick.android.MobclickAgent;
import com.welrirel.library.L;
import com.welrirel.library.SharpListView;
import com.welrirel.library.SharpParam;

import java.util.ArrayList;
import java.util.List;

public class ActivityTags extends Activity {
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; each id's dialog is built
	 * once and then reused until removeDialog.
	 */
	private static final int DIALOG_NEW_TAG = 1;
	private static final int DIALOG_NEW_TAG_DUPLICATED = 2;
	private static final int DIALOG_EDIT_TAG_DUPLICATED = 3;
	private static final int DIALOG_EDIT_TAG = 4;
	private static final int DIALOG_INVALID_TAG = 5;

	/**
	 * Mode for DocInAsyncTask; it is also the task's result value, which onPostExecute tests
	 * before refreshing the list.
	 */
	private static final int SYNC_SORT_TAGS = 100;
	
	/**
	 * Set to the running instance in onCreate so the activity can be reached through a static
	 * field.
	 */
	public static ActivityTags activityTags;

	/**
	 * Count of leading rows in the shown list that edit mode leaves alone; onResume sets it to 0
	 * in move-to mode and 3 otherwise, and ShowList hands it to the list view.
	 */
	public static int mEditLockedItems = 3; 
	
	/**
	 * Number of LIST_TAG entries skipped when building Move_LIST_TAG: 3 in move-to mode, 0
	 * otherwise. Index i in Move_LIST_TAG is index i + mLockedItems in LIST_TAG.
	 */
	private int mLockedItems = 3; 
	private Boolean MoveToMode = false;

	private Button btnConfirm;
	private Button editButton;
	private Button newButton;

	public boolean TAG_EDIT_MODE = false;
	public boolean TAG_DELETE_MODE = false;

	private TextView AlertInfo;
	private EditText newName;
	private EditText reName;
	
	private TextView titleEditTextView;


	private View tagReName;
	private View tagnewName;
	private View tagInvalidName;

	private SharpListView mlist;
	private TagAdapter adapter;
	private Intent mIntent;
	
	/**
	 * Filter invoice id captured in onResume; result() compares against it to tell whether the
	 * filter changed while this screen was open.
	 */
	private int old = 0;
	
	/**
	 * LIST_TAG index of the tag last chosen as filter, used as the result code when the filter
	 * changed.
	 */
	private int resultPosition = 0;
	
	/**
	 * Move_LIST_TAG index of the row being renamed, set by an edit-mode click and read by the
	 * rename dialog.
	 */
	private int mCurrentSelected = 0;
	
	/**
	 * Characters that isValid rejects in a tag name; the same text is appended to the invalid-name
	 * message. It includes a space, so names with spaces are rejected.
	 */
	private String invalidNameString="'/:*?\" ><|？";
	
	/**
	 * Starts a background DocIn job for the given mode, such as SYNC_SORT_TAGS after a drag.
	 */
	public void Sync(Integer mode){
		new DocInAsyncTask(mode).execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the layout is set here; views and listeners are wired in onResume.
		activityTags = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitytags);
	}
	
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
	@Override
	public void onResume() {
        // Everything is rebuilt on each resume: modes reset, listeners reattached, dialog views
        // inflated again and Move_LIST_TAG refilled from LIST_TAG, so changes made elsewhere show
        // up.
        MobclickAgent.onResume(this);
		SharpParam.InitParam(this, getWindow());
		mIntent = getIntent();		
		MoveToMode = mIntent.getBooleanExtra("MoveToMode", false);
		
		TAG_EDIT_MODE = false;
		TAG_DELETE_MODE = false;
		
		old =  DocIn.TAG_FILTER_INVOICEID;
		
		editButton = (Button) findViewById(R.id.btnEdit);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Edit(!TAG_EDIT_MODE);
			}
		});

		newButton = (Button) findViewById(R.id.btnNew);
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				newName.setText("");
				newName.setHint(R.string.Tag_New_Name_Hint);				
				showDialog(DIALOG_NEW_TAG);
			}
		});

		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				result();
			}
		});
		
		newButton.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.VISIBLE);		

		LayoutInflater factory = LayoutInflater.from(this);
		tagnewName = factory.inflate(R.layout.alert_tag_new_name, null);
		newName = (EditText) tagnewName.findViewById(R.id.tagname_new);
        newName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter is swallowed so the name stays on one line.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                return true;
            }
            return false;
            }
        });		
		
        tagReName = factory.inflate(R.layout.alert_tag_edit_name, null);
        
        tagInvalidName = factory.inflate(R.layout.alert_tag_invalid_name, null);
        AlertInfo = (TextView) tagInvalidName.findViewById(R.id.AlertInfo);
        AlertInfo.setText(getString(R.string.Tag_INVALID_Name)+invalidNameString);
        
        reName = (EditText) tagReName.findViewById(R.id.tagname_edit);
        titleEditTextView = (TextView) tagReName.findViewById(R.id.titleeditview);
        // The dialogs are built once per id; drop them so they are built again with these views.
        removeDialog(DIALOG_NEW_TAG);
        removeDialog(DIALOG_EDIT_TAG);
        removeDialog(DIALOG_INVALID_TAG);
        reName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
	            if (keyCode == KeyEvent.KEYCODE_ENTER) {
	                return true;
	            }
	            return false;
            }
        });

        // Example: in move-to mode with 6 LIST_TAG entries, Move_LIST_TAG gets entries 3 to 5 and
        // every row is editable; otherwise it gets all 6 and rows 0 to 2 stay locked in edit mode.
        if(MoveToMode==true)
        {
        	mLockedItems = 3;
        	mEditLockedItems = 0;
        }else
        {
        	mLockedItems = 0;
        	mEditLockedItems = 3;
        }
        
		// Cleared first because the list is a field reused across resumes; without this, entries
		// would repeat.
		Move_LIST_TAG.clear();		
		for (int i = mLockedItems; i < DocIn.LIST_TAG.size(); i++) {
			Move_LIST_TAG.add(DocIn.LIST_TAG.get(i));
		}

		ShowList();
		super.onResume();
	}


	    
    /**
     * Finishes with the LIST_TAG index of the new filter tag as the result code if the filter id
     * differs from the snapshot, else RESULT_OK. Example: in move-to mode, tapping row 2 sets
     * resultPosition to 5 and finishes with code 5.
     */
    public void result(){
    	
    	TAG_DELETE_MODE = false;
    	if(old != DocIn.TAG_FILTER_INVOICEID)
    	{
    		setResult(resultPosition, null);
    	}else
    		setResult(Activity.RESULT_OK, null); 
        finish();
    	
    }
	/**
	 * Switches edit mode on both the activity and the list view. Entering edit mode clears every
	 * Selected flag in both lists so no delete button carries over, and the adapter then redraws.
	 */
	public void Edit(Boolean mode) {
		TAG_EDIT_MODE = mode;
		
		mlist.TAG_EDIT_MODE = mode;
		
		if (mode) {			
			for (int i = 0; i < Move_LIST_TAG.size(); i++) {
				Move_LIST_TAG.get(i).Selected = false;
				DocIn.LIST_TAG.get(i + mLockedItems).Selected = false;
			}
			editButton.setText(R.string.Bookshelf_confirm);
		} else {
			editButton.setText(R.string.Bookshelf_edit);
		}
		adapter.Edit(mode);
	}
	
	public List<DocIn.BookshelfTag> Move_LIST_TAG = new ArrayList<DocIn.BookshelfTag>();

	/**
	 * Binds a new TagAdapter on each call and tells the view how many rows may be dragged
	 * (mMaxRange) and how many leading rows are locked.
	 */
	public void ShowList() {
		mlist = (SharpListView) findViewById(R.id.mlist);
		adapter = new TagAdapter(this);
		
		mlist.setAdapter(adapter);
		mlist.setDropListener(mDropListener);
		
		mlist.mMaxRange = Move_LIST_TAG.size();
		mlist.mEditLockedItems = mEditLockedItems;
		mlist.setItemsCanFocus(true);
		mlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside edit mode, a tap makes the tapped tag the only filter. It also clears
				// the first three LIST_TAG entries, which in move-to mode are not in
				// Move_LIST_TAG, then closes through result().
				if (TAG_EDIT_MODE != true) {
					DocIn.LIST_TAG.get(0).Filter = false;
					DocIn.LIST_TAG.get(1).Filter = false;
					DocIn.LIST_TAG.get(2).Filter = false;
					
					for (int i = 0; i < Move_LIST_TAG.size(); i++) {
						if (i == position) {
							Move_LIST_TAG.get(i).Filter = true;
							DocIn.LIST_TAG.get(i + mLockedItems).Filter = true;
							DocIn.TAG_FILTER_INVOICEID = Move_LIST_TAG.get(i).InvoiceID;
							resultPosition = i + mLockedItems;
						} else {
							Move_LIST_TAG.get(i).Filter = false;
							DocIn.LIST_TAG.get(i + mLockedItems).Filter = false;
						}
					}
					
					result();				
				} else {					
					// In edit mode only unlocked rows open the rename dialog; the field is
					// prefilled and fully selected so typing replaces the old name.
					if (position < mEditLockedItems
							|| position >= Move_LIST_TAG.size())
						return;
					mCurrentSelected = position;
					
					L.l("mCurrentSelected " +mCurrentSelected+" Move_LIST_TAG.size() "+Move_LIST_TAG.size());
					reName.setText(Move_LIST_TAG.get(mCurrentSelected).getName());
					titleEditTextView.setText(String.format(getString(R.string.Tag_Edit_Name_Title),Move_LIST_TAG.get(mCurrentSelected).getName()));
					reName.selectAll();
					showDialog(DIALOG_EDIT_TAG);
				}
			}
		});

	}

	/**
	 * Builds the dialog for an id on its first showDialog; later shows reuse it, so text that
	 * changes per use is set by the caller before showDialog.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert;
		switch (id) {
		case DIALOG_NEW_TAG:
			AlertDialog.Builder alert1 = new AlertDialog.Builder(this);

			alert1.setView(tagnewName)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									 
									// Apostrophes are removed before validation, so they never
									// bring up the invalid-name dialog even though the character
									// list contains one. A name that ends up empty does nothing
									// further.
									String nameString=newName.getText().toString().replace("'", "");
									
									if (isValid(nameString)==false) {
										showDialog(DIALOG_INVALID_TAG);
									} else if (nameString.length() > 0) {
										// Names are cut to 10 characters; a 14-character entry
										// keeps its first 10.
										if(nameString.length() >10)
											nameString = nameString.substring(0, 10);
										// A null tag from DocIn means the name already exists, and
										// the duplicate prompt replaces this dialog.
										DocIn.BookshelfTag tag = DocIn.Process_InsertTag(nameString);
										if (tag == null) {
											showDialog(DIALOG_NEW_TAG_DUPLICATED);
											dismissDialog(DIALOG_NEW_TAG);
										} else {								
											// The new tag goes to the end of Move_LIST_TAG and to
											// the matching LIST_TAG index. With mLockedItems 3 and
											// 4 tags before, Move_LIST_TAG grows to 5 and LIST_TAG
											// gets the tag at 5+3-1 = 7. mMaxRange grows so the
											// new row can be dragged.
											Move_LIST_TAG.add(Move_LIST_TAG.size(),tag);
											DocIn.LIST_TAG.add(Move_LIST_TAG.size()+ mLockedItems -1, tag);
											mlist.mMaxRange = Move_LIST_TAG.size();
											adapter.notifyDataSetChanged();		
											mlist.smoothScrollToPosition(Move_LIST_TAG.size()-1);
											
											dismissDialog(DIALOG_NEW_TAG);
										}
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dismissDialog(DIALOG_NEW_TAG);
								}
							});
			alert = alert1.create();
			break;
		// The positive button reopens the new-tag dialog, whose field still holds the rejected
		// name; the negative button only closes.
		case DIALOG_NEW_TAG_DUPLICATED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.err_msg_tag_duplicated))
					.setCancelable(false).setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									showDialog(DIALOG_NEW_TAG);
									dismissDialog(DIALOG_NEW_TAG_DUPLICATED);
								}
							}).setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dismissDialog(DIALOG_NEW_TAG_DUPLICATED);
								}
							});
			alert = builder.create();
			break;
		case DIALOG_EDIT_TAG_DUPLICATED:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getText(R.string.err_msg_tag_duplicated))
					.setCancelable(false).setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									showDialog(DIALOG_EDIT_TAG);
									dismissDialog(DIALOG_EDIT_TAG_DUPLICATED);
								}
							}).setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dismissDialog(DIALOG_EDIT_TAG_DUPLICATED);
								}
							});
			alert = builder1.create();
			break;
		case DIALOG_EDIT_TAG:
			AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
            // The click handler sets the same title before showDialog; this line only matters the
            // first time, because the dialog is then cached.
            titleEditTextView.setText(String.format(getString(R.string.Tag_Edit_Name_Title),Move_LIST_TAG.get(mCurrentSelected).getName()));

			alert2.setView(tagReName)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

				
									String nameString=reName.getText().toString().replace("'", "");
									
									if (isValid(nameString)==false) {
										showDialog(DIALOG_INVALID_TAG);
									} else {
										if (nameString.length() > 0) {
											if(nameString.length() >10)
												nameString = nameString.substring(0, 10);
											// DocIn renames the stored tag; null means the name is
											// taken, and the local lists stay unchanged.
											DocIn.BookshelfTag tag = DocIn.Process_EditTag(nameString, Move_LIST_TAG.get(mCurrentSelected));
											if (tag == null) {
												showDialog(DIALOG_EDIT_TAG_DUPLICATED);
												dismissDialog(DIALOG_EDIT_TAG);
												return;
											}
											// The new name is copied into both lists at matching
											// indices so the adapter and LIST_TAG agree.
											Move_LIST_TAG.get(mCurrentSelected).setName(nameString);
											DocIn.LIST_TAG.get(mCurrentSelected+ mLockedItems).setName(nameString);
				
											adapter.notifyDataSetChanged();
										}
										dismissDialog(DIALOG_EDIT_TAG);
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dismissDialog(DIALOG_EDIT_TAG);
								}
							});
			alert = alert2.create();
			break;
		// Shows the message built in onResume that lists the rejected characters.
		case DIALOG_INVALID_TAG:
			AlertDialog.Builder alert3 = new AlertDialog.Builder(this);
			alert3
					.setTitle(getString(R.string.Tag_INVALID_Name_Title))
					.setView(tagInvalidName)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dismissDialog(DIALOG_INVALID_TAG);
								}
							});
			alert = alert3.create();
			break;
		default:
			alert = null;
		}
		return alert;
	}
	
	/**
	 * Returns false as soon as the name contains any character from invalidNameString. For
	 * example, "a/b" fails when the second character of the list is checked, and an empty name
	 * passes.
	 */
	public Boolean isValid (String name)
	{
		Boolean flag = true;
		for(int i=0;i<invalidNameString.length();i++)
		{
			L.l("invalidNameString："+i+":"+invalidNameString.substring(i,i+1));
			if(name.toLowerCase().contains(invalidNameString.substring(i,i+1)))
			{
				flag = false;
				break;
			}
		}

		return flag;
				
	}
	
    /**
     * Back goes through result() so the caller still gets the filter result; other keys keep their
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	result();
        	result = true;
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }

        return result;
    }

    /**
     * Ignores a drop onto the same row and a source index past the end. A target equal to the
     * shortened size appends the tag at the end.
     */
    private final SharpListView.DropListener mDropListener = new SharpListView.DropListener() {
		public void drop(int from, int to) {
			// Both lists move the item the same way: remove at from, then insert at to, with
			// LIST_TAG offset by mLockedItems. The new order is then saved off the UI thread.
			if (from != to) {
				if (from < Move_LIST_TAG.size()) {
					DocIn.BookshelfTag item = Move_LIST_TAG.remove(from);
					if (to <= Move_LIST_TAG.size()) {
						Move_LIST_TAG.add(to, item);
						DocIn.LIST_TAG.remove(mLockedItems + from);
						DocIn.LIST_TAG.add(mLockedItems + to, item);
						
						Sync(SYNC_SORT_TAGS);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Reads Move_LIST_TAG directly, so each change to that list must be followed by
	 * notifyDataSetChanged; row ids are plain positions.
	 */
	class TagAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;

		public TagAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			init();
		}

		/**
		 * getView reads the mode from TAG_EDIT_MODE, so this only triggers a redraw.
		 */
		public void Edit(Boolean mode) {
			notifyDataSetChanged();
		}

		private void init() {
		}

		public int getCount() {
			return Move_LIST_TAG.size();
		}

		public Object getItem(int position) {
			return Move_LIST_TAG.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a row's ViewHolder when convertView is recycled. In edit mode, unlocked rows get
		 * a select button and, when selected, a delete button in place of the drag grabber. Locked
		 * rows are recolored and get no controls, and outside edit mode all controls are hidden.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.tag_adapter_item, null);
				
				holder.tagName = (TextView) convertView.findViewById(R.id.txttagname);
				holder.filter = (ImageView) convertView.findViewById(R.id.filter);
				holder.selected = (Button) convertView.findViewById(R.id.btnselected);
				holder.delete = (Button) convertView.findViewById(R.id.btndelete);
				holder.grabber = (ImageView) convertView.findViewById(R.id.grabber);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position<= Move_LIST_TAG.size()) {
				
				String nameString = Move_LIST_TAG.get(position).getName();
				String totalString = "("+Move_LIST_TAG.get(position).Total.toString()+")";
				holder.tagName = SharpParam.getTextView(holder.tagName,nameString,totalString,15.0f,130);
				
				if (Move_LIST_TAG.get(position).Filter)
					holder.filter.setVisibility(View.VISIBLE);
				else
					holder.filter.setVisibility(View.INVISIBLE);
				
				holder.tagName.setTextColor(Color.rgb(94, 61, 34));
				if (TAG_EDIT_MODE) {
					if (position>=mEditLockedItems) 
					{
						holder.selected.setVisibility(View.VISIBLE);
						// Row data rides on the views: the select button carries its row position
						// as id and the delete button as tag, so its listener reads them from the
						// clicked view.
						holder.selected.setTag(holder.delete);
						holder.selected.setId(position);

						if (Move_LIST_TAG.get(position).Selected) {
							// Binding a selected row turns delete mode on for both the activity
							// and the list view.
							TAG_DELETE_MODE = true;
							mlist.TAG_DELETE_MODE = true;
							holder.selected.setBackgroundResource(R.drawable.btn_list2);
							holder.delete.setVisibility(View.VISIBLE);
							holder.grabber.setVisibility(View.GONE);
						} else {
							holder.selected.setBackgroundResource(R.drawable.btn_list1);
							holder.delete.setVisibility(View.GONE);
							holder.grabber.setVisibility(View.VISIBLE);
						}
						holder.selected.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {		
								final int position = v.getId();
								L.l("=====holder.selected.setOnClick: " + position );
								Button mselectButton = (Button) v;							
								Button mdeleteButton = (Button) v.getTag();
			
								// Selection is exclusive: all flags in both lists are cleared,
								// then the tapped row is toggled, so tapping a selected row
								// deselects it and leaves delete mode.
								Boolean flag = Move_LIST_TAG.get(position).Selected;

								for (int i = 0; i < Move_LIST_TAG.size(); i++) {
									Move_LIST_TAG.get(i).Selected = false;
									DocIn.LIST_TAG.get(i + mLockedItems).Selected = false;
								}
								
								if (flag) {
									mselectButton.setBackgroundResource(R.drawable.btn_list1);
									mdeleteButton.setVisibility(View.GONE);
									TAG_DELETE_MODE = false;
									mlist.TAG_DELETE_MODE = false;
								} else {
									mselectButton.setBackgroundResource(R.drawable.btn_list2);
									mdeleteButton.setVisibility(View.VISIBLE);
									TAG_DELETE_MODE = true;
									mlist.TAG_DELETE_MODE = true;
								}
								Move_LIST_TAG.get(position).Selected = !flag;
								DocIn.LIST_TAG.get(position + mLockedItems).Selected = !flag;
								notifyDataSetChanged();
							}
						});

						// The delete button carries its row position as tag and the tag's
						// InvoiceID as view id; the click reads both back.
						holder.delete.setTag(position);
						holder.delete.setId(Move_LIST_TAG.get(position).InvoiceID);
						holder.delete.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								final Integer  invoiceid = v.getId();
								final int position = Integer.parseInt(v.getTag().toString());
								// If the deleted tag was the active filter, the filter moves to
								// 全部 (LIST_TAG 0) before removal. Otherwise nothing would stay
								// marked.
								if (Move_LIST_TAG.get(position).Filter) {
									DocIn.LIST_TAG.get(0).Filter = true;
									DocIn.TAG_FILTER_INVOICEID = DocIn.LIST_TAG.get(0).InvoiceID;
								}
								// Removal follows the same index rule as other edits: position in
								// Move_LIST_TAG, position + mLockedItems in LIST_TAG.
								Move_LIST_TAG.remove(position);
								DocIn.LIST_TAG.remove(mLockedItems+position);
								
								DocIn.Process_DeleteTag(invoiceid);
								// 标签中的文档归入未分类，各项的数目随之更新
								for (DocIn.BookshelfTag t : DocIn.LIST_TAG)
									t.Total = DocIn.TagTotal(t.InvoiceID);
								
								// Deleting ends delete mode and shrinks the draggable range to the
								// new count.
								TAG_DELETE_MODE = false;
								mlist.TAG_DELETE_MODE = false;
								
								mlist.mMaxRange = Move_LIST_TAG.size();
								
								notifyDataSetChanged();

							}
						});						
					} else {
						// Locked rows in edit mode are recolored and lose their click handler and
						// controls.
						holder.tagName.setTextColor(getResources().getColor(R.color.Lightcyan));
						holder.tagName.setOnClickListener(null);
						holder.tagName.setVisibility(View.VISIBLE);
						holder.selected.setVisibility(View.INVISIBLE);
						holder.grabber.setVisibility(View.GONE);
						holder.delete.setVisibility(View.GONE);
					}
				} else {
					// Outside edit mode, no row shows the select, delete or grabber controls.
					holder.grabber.setVisibility(View.GONE);
					holder.selected.setVisibility(View.INVISIBLE);
					holder.delete.setVisibility(View.GONE);
				}
				
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView tagName;
			public ImageView filter;
			public ImageView grabber;

			public Button selected;
			public Button delete;
		}
	}

	/**
	 * Runs a DocIn job off the UI thread, chosen by the mode given to the constructor; only
	 * SYNC_SORT_TAGS does any work.
	 */
	public class DocInAsyncTask extends AsyncTask<Integer, DocIn.ProcessInfo, Integer> {
		
		private int AsyncMode = 0;
		
		
		public DocInAsyncTask(Integer mode) { 
			AsyncMode = mode;
		}


		/**
		 * Exposes the protected publishProgress so code holding the task can report progress;
		 * onProgressUpdate receives it but takes no action.
		 */
		public void publishInfo(DocIn.ProcessInfo... values) {
			publishProgress(values);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Any other mode returns 2, which onPostExecute ignores.
			Integer result = 2;
			switch (AsyncMode) {
			case SYNC_SORT_TAGS:
				// Saves the current tag order; the drop listener has already rearranged LIST_TAG
				// before the task starts.
				DocIn.Process_SortTag();
				
				result = SYNC_SORT_TAGS;
				break;
			}
			return result;
		}

		protected void onPreExecute() {

			super.onPreExecute();

			switch (AsyncMode) {
			case SYNC_SORT_TAGS:
			
				break;
			}
		}

		protected void onProgressUpdate(DocIn.ProcessInfo... values) {
			super.onProgressUpdate(values);

			switch (AsyncMode) {
			case SYNC_SORT_TAGS:
				break;
			}
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			switch (result) {
			case SYNC_SORT_TAGS:			
				// Redraws the list on the UI thread once the order is stored.
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Only logs the lifecycle step before the default handling, as onStop below does too.
	 */
	@Override
	protected void onDestroy() {
		L.l("on Destroy");	
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		L.l("on Stop");	
		super.onStop();
	}

}
