/*
 * Shows one editable row per package reference in a picking dialog, keeping each row's quantity
 * and box count in position-keyed sparse arrays that the constructor seeds from parallel lists.
 * Binding a row fills its fields from those arrays and attaches focus, key and text listeners.
 * Leaving the quantity field converts the typed value with Common.getQty and derives a box count
 * from the outer, inner or pack size. Leaving the box field checks the count against the quantity.
 * Every focus change in either field, and every bind, calls the dialog's UpdatePickCount, and the
 * print icon asks the dialog to print that row's label.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

public class SOPPickPackagesItemAdapter extends RecyclerView.Adapter<SOPPickPackagesItemAdapter.ViewHolder>
{
	int resource;
	Context mContext;

	SOPPickSuggested.DialogShowPackages fragment;

	List<String> refs;
	/**
	 * Entered quantity per row, keyed by adapter position; 0.0 is shown as a blank field, and the
	 * array's size serves as the row count for the suffix and for the last-row checks in the key
	 * listeners.
	 */
	public SparseArray<Double> quantities;
	/**
	 * Box count per row, keyed by position; 0 is shown as a blank field and is what a rejected or
	 * empty entry resets to.
	 */
	public SparseArray<Integer> boxqtys;

	/**
	 * Pack sizes used to turn a quantity into a box count; a size of zero skips that level in the
	 * focus listener.
	 */
	double QtyInner;
	double QtyOuter;
	double QtyPack;
	double QtyPallet;
	/**
	 * df, Dp, Wines and UOI go to Common.setQty and Common.getQty, and Dp also caps how many
	 * decimal digits can be typed.
	 */
	DecimalFormat df;
	int Dp;
	int Wines;
	int UOI;

	OnItemClickListener listener;
	OnLongClickListener longClickListener;

	public interface OnItemClickListener
	{
		void onItemClick(View itemView, int position);
	}

	public interface OnLongClickListener
	{
		void onLongClick(View itemView, int position);
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}

	public void setOnLongClickListener(OnLongClickListener longClickListener)
	{
		this.longClickListener = longClickListener;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements
		View.OnClickListener,
		View.OnLongClickListener
	{
		private final TextView txtPackageRef;
		private final TextView txtPackageSuffix;
		private final EditText editQty;
		private final EditText editBoxes;
		private final ImageView imgPrint;
		/**
		 * Holds the watcher currently attached to editQty so a rebind can remove it before adding
		 * a new one; otherwise a recycled row would collect one watcher per bind.
		 */
		private TextWatcher qtyWatcher;

		public TextView getTxtPackageRef()
		{
			return txtPackageRef;
		}
		public TextView getTxtPackageSuffix() { return txtPackageSuffix; }
		public EditText getEditQty()
		{
			return editQty;
		}
		public EditText getEditBoxes()
		{
			return editBoxes;
		}
		public ImageView getImgPrint()
		{
			return imgPrint;
		}

		public ViewHolder(View itemView)
		{
			super(itemView);

			txtPackageRef = itemView.findViewById(R.id.txt_package_ref);
			txtPackageSuffix = itemView.findViewById(R.id.txt_package_suffix);
			editQty = itemView.findViewById(R.id.edit_qty);
			editBoxes = itemView.findViewById(R.id.edit_boxes);
			imgPrint = itemView.findViewById(R.id.image_print);

			// Allows for quick replacement of quantity
			editQty.setSelectAllOnFocus(true);
			editBoxes.setSelectAllOnFocus(true);

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(listener != null)
					{
						// getAdapterPosition returns NO_POSITION while the row is being removed or
						// has not been laid out, and the callback is skipped then.
						int position = getAdapterPosition();
						if(position != RecyclerView.NO_POSITION)
							listener.onItemClick(itemView, position);
					}
				}
			});

			itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					if(longClickListener != null)
					{
						int position = getAdapterPosition();
						if(position != RecyclerView.NO_POSITION)
							longClickListener.onLongClick(itemView, position);
					}
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}

		@Override
		public void onClick(View v)
		{
			if(listener != null)
			{
				int position = getAdapterPosition();
				if(position != RecyclerView.NO_POSITION)
					listener.onItemClick(itemView, position);
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			if(longClickListener != null)
			{
				int position = getAdapterPosition();
				if(position != RecyclerView.NO_POSITION)
					longClickListener.onLongClick(itemView, position);
			}
			return false;
		}
	}

	/**
	 * total and boxes need at least as many entries as refPackage, since index i of each becomes
	 * the starting quantity and box count of row i. Their values are put into the sparse arrays,
	 * so later edits land in quantities and boxqtys rather than in the passed lists.
	 */
	public SOPPickPackagesItemAdapter(Context context,
									  int layoutResource,
									  List<String> refPackage,
									  List<Double> total,
									  List<Integer> boxes,
									  double QtyInner,
									  double QtyOuter,
									  double QtyPack,
									  double QtyPallet,
									  DecimalFormat df,
									  int DP,
									  int Wines,
									  int UOI,
									  SOPPickSuggested.DialogShowPackages fragment)
	{
		this.resource = layoutResource;
		this.mContext = context;
		this.fragment = fragment;

		this.QtyInner = QtyInner;
		this.QtyOuter = QtyOuter;
		this.QtyPack = QtyPack;
		this.QtyPallet = QtyPallet;
		this.df = df;
		this.Dp = DP;
		this.Wines = Wines;
		this. UOI = UOI;

		this.refs = refPackage;
		quantities = new  SparseArray<>(refPackage.size());
		for (int i = 0; i < refPackage.size(); i++)
			quantities.put(i, total.get(i));
		boxqtys = new SparseArray<>(refPackage.size());
		for (int i = 0; i < refPackage.size(); i++)
			boxqtys.put(i, boxes.get(i));
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_picking_package_row, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position)
	{
		holder.getTxtPackageRef().setText(refs.get(position) + "-");
		// The suffix counts down: with three refs, rows 0, 1 and 2 show 3, 2 and 1.
		holder.getTxtPackageSuffix().setText(String.valueOf(quantities.size() - position));

		// equals compares boxed Double values, so only an exact 0.0 blanks the field; any other
		// quantity is converted by Common.setQty and formatted with df.
		if(quantities.get(position).equals(0.00))
			holder.getEditQty().setText("");
		else
			holder.getEditQty().setText(String.valueOf(
				df.format(Common.setQty(quantities.get(position, Double.valueOf(0)), Wines, UOI, Dp))));

		if(boxqtys.get(position) != 0)
		{
			holder.getEditBoxes().setText(String.valueOf(boxqtys.get(position)));
		}
		else
			holder.getEditBoxes().setText("");

		// Recalculate the box count when the quantity loses focus
		holder.getEditQty().setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean focus)
			{
				if(!focus)
				{
					if(!holder.getEditQty().getText().toString().equals("") &&
						!holder.getEditQty().getText().toString().equals("."))
					{
						// A lone "." is excluded above because it cannot be parsed; the typed
						// value is converted by Common.getQty with the same Wines, UOI and Dp
						// settings the display passes to setQty before it is stored.
						double qty = Common.getQty(Double.parseDouble(holder.getEditQty().getText().toString()), Wines, UOI, Dp);
						quantities.put(position, qty);
						// The largest non-zero pack size the quantity reaches decides the box
						// count, rounded up: with QtyOuter 12 and qty 30, ceil(30 / 12) gives 3
						// outers.
						if(QtyOuter != 0 && qty >= QtyOuter)
						{
							int outers = (int)Math.ceil(qty/QtyOuter); //Get number of outers
							boxqtys.put(position, outers);
						}
						else if(QtyInner != 0 && qty >= QtyInner)
						{
							int inners = (int)Math.ceil(qty/QtyInner); // Get number of boxes
							boxqtys.put(position, inners);
						}
						else if(QtyPack != 0 && qty >= QtyPack)
						{
							int packs = (int)Math.ceil(qty/QtyPack);
							boxqtys.put(position, packs);
						}
						else if(!fragment.spinType.getSelectedItem().toString().toUpperCase().equals("CARTON"))
						{
							int units = (int)Math.ceil(qty);
							boxqtys.put(position, units);
						}
						else
							boxqtys.put(position, 1);
					}
					else
					{
						// An empty or lone-dot entry clears both the quantity and the boxes.
						quantities.put(position, 0.00);
						boxqtys.put(position, 0);
					}
				}
				else
				{
					// Posted through a Handler so the selection runs after the current focus
					// change has been handled.
					new Handler().post(new Runnable()
					{
						@Override
						public void run()
						{
							holder.getEditQty().selectAll();
						}
					});
				}

				// Runs on both gaining and losing focus, so the dialog's count refreshes after
				// every change.
				fragment.UpdatePickCount(0);
			}
		});

		holder.getEditBoxes().setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean focus)
			{
				boolean zero = false;
				if(!focus)
				{
					if(!holder.getEditBoxes().getText().toString().equals(""))
					{
						double newBox = Double.parseDouble(holder.getEditBoxes().getText().toString());
						// A box count above the row's quantity is rejected: with quantity 4 and 6
						// typed, the field is cleared, boxes become 0 and UpdatePickCount receives
						// 1 instead of 0.
						if(newBox > quantities.get(position))
						{
							holder.getEditBoxes().setText("");
							boxqtys.put(position, 0);
							zero = true;

						}
						else
							boxqtys.put(position, Integer.parseInt(holder.getEditBoxes().getText().toString()));
					}
					else
					{
						boxqtys.put(position, 0);
					}
				}
				else
				{
					new Handler().post(new Runnable()
					{
						@Override
						public void run()
						{
							holder.getEditBoxes().selectAll();
						}
					});
				}

				fragment.UpdatePickCount(zero ? 1 : 0);
			}
		});

		holder.getEditQty().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				if(event.getAction() != KeyEvent.ACTION_DOWN)
					return false;

				// Enter or Tab has been pressed
				if(keyCode == KeyEvent.KEYCODE_ENTER ||
				keyCode == KeyEvent.KEYCODE_TAB)
				{
					// Only on the last row does Enter or Tab clear focus, which fires the focus
					// listener above and stores the value; false is returned in every case, so the
					// view's own key handling still runs.
					if (position == (quantities.size() - 1))
					{
						holder.getEditQty().clearFocus();
						return false;
					}
				}
				return false;
			}
		});

		holder.getEditBoxes().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				if(event.getAction() != KeyEvent.ACTION_DOWN)
					return false;

				// Enter or Tab has been pressed
				if(keyCode == KeyEvent.KEYCODE_ENTER ||
				keyCode == KeyEvent.KEYCODE_TAB)
				{
					if (position == (quantities.size() - 1))
					{
						holder.getEditBoxes().clearFocus();
						return false;
					}
				}
				return false;
			}
		});

		// The watcher is swapped on each bind so a recycled holder keeps only one, tied to its
		// current row.
		holder.getEditQty().removeTextChangedListener(holder.qtyWatcher);
		holder.qtyWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String decimals = s.toString();
				// Limit to correct decimal places
				if (decimals.contains("."))
				{
					String decimalPart = decimals.substring(decimals.indexOf(".") + 1);
					// When the digits after the point exceed Dp, the last character is dropped:
					// with Dp 2, typing 1.234 becomes 1.23 and the cursor moves to the end. The
					// setText call fires this watcher again, and that second pass finds the length
					// within range.
					if (decimalPart.length() > Dp)
					{
						holder.getEditQty().setText(decimals.substring(0, decimals.length() - 1));
						holder.getEditQty().setSelection(holder.getEditQty().getText().length());
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		};
		holder.getEditQty().addTextChangedListener(holder.qtyWatcher);

		holder.getImgPrint().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// position is the value captured when this row was bound.
				fragment.PrintLabel(position);
			}
		});

		// Refreshes the dialog's count every time a row is bound.
		fragment.UpdatePickCount(0);
	}

	@Override
	public int getItemCount()
	{
		// The row count comes from refs, while the suffix and last-row checks use the size of
		// quantities; the constructor makes both the same size.
		return refs.size();
	}

}
