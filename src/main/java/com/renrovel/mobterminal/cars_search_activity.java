/*
 * Shows the cars handed in by the caller as a searchable list and returns the one the user taps as
 * this activity's result. onCreate turns the intent's SummaryParcel list into CarItems and gives
 * them to CarListAdapter. Each change to the SearchView query runs the adapter's Filter, which
 * replaces the adapter's visibleCars list. A tap reads its item from that same list and puts the
 * car's id, plus optional extra data, into the result intent. It then leaves through onBackPressed
 * with the zoom animation.
 */
package com.renrovel.mobterminal;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.ekotrade.mobterminal.R;

/**
 * The starting intent must carry the "listaPojazdow" parcelable list. "extraData" is optional and
 * is only echoed back.
 */
public class cars_search_activity extends android.support.v7.app.AppCompatActivity
    implements AdapterView.OnItemClickListener {
	  private ListView listView;
	  private CarListAdapter adapter;
	  /**
	   * Stays null when the intent has no "extraData".
	   */
	  private String extraValue;

	@Override
	public void onBackPressed() {
		// overridePendingTransition must come right after finish to replace the default exit
		// animation.
		this.finish();
		overridePendingTransition(R.animator.zoom_in, R.animator.zoom_out);
	}
	
	@Override
	protected void onCreate(final Bundle savedBundle) {
		super.onCreate(savedBundle);
		setContentView(R.layout.cars_search_activity);

		// stworzenie toolbara
        final Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is blanked because the toolbar_title TextView shows it instead.
        getDelegate().getSupportActionBar().setTitle("");
        
        // utworzenie przycisku cofania
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.cars_list));
        Drawable backImage = ContextCompat.getDrawable(this, R.drawable.rozwiniecie_lewo);
        backImage.setColorFilter(ContextCompat.getColor(this, R.color.color2), PorterDuff.Mode.MULTIPLY);
        Button backButton = (Button)toolbar.findViewById(R.id.toolbar_button);
        backButton.setText(getString(R.string.btn_back));
        backButton.setCompoundDrawablesWithIntrinsicBounds(backImage, null, null, null);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	// The back button goes through onBackPressed, so it leaves with the same animation
            	// and sets no result.
            	onBackPressed();
            }
        });

    	Intent intent = getIntent();
		if (intent.hasExtra("extraData")) {
			extraValue=intent.getStringExtra("extraData");
		}

		
		final ArrayList<SummaryParcel> carList = intent.getParcelableArrayListExtra("listaPojazdow");
		final List<CarItem> cars = new ArrayList<CarItem>();
		for (SummaryParcel s : carList ) {
			// Fields map by position: type to id, label to detail, description to title, count to
			// color, flagged to selected and position to notifyCount. The list keeps the parcels'
			// order.
			cars.add(new CarItem(s.type, s.label, s.description, s.count, s.flagged, s.position));
		}

		// ustawienie listy pojazdów
		listView = (ListView)findViewById(R.id.pojazdyLista);
		adapter = new CarListAdapter(cars);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Built-in text filtering is off; queryListener drives the adapter's Filter instead.
		listView.setTextFilterEnabled(false);
		
		final SearchView searchView = (SearchView)findViewById(R.id.pojazdSzukaj);
		searchView.setOnQueryTextListener(queryListener);
		searchView.setQueryHint(getString(R.string.enter_to_search));
		// Expanding opens the query field without an icon tap. clearFocus then drops the focus
		// that expanding requests, so the field is not focused when the screen opens.
		searchView.onActionViewExpanded();
		searchView.clearFocus();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// The position indexes the currently filtered list, so the item comes from visibleCars,
		// not from the full list.
		final CarItem selectedCar = (CarItem) parent.getItemAtPosition(position);
		Intent i = new Intent();

		// id = identyfikator pojazdu
		i.putExtra("idPojazdu", selectedCar.id);
		// Both extras are added only when the caller passed a non-empty extraData. For example,
		// with "x" and a tap on row 2, the result carries idPojazdu, "x" and row 2's detail.
		if ( extraValue != null ) {
			if ( !extraValue.isEmpty()) {
				i.putExtra("extraData", extraValue);
				if (adapter.visibleCars != null && position < adapter.visibleCars.size()) {
					CarItem item = adapter.visibleCars.get(position);
					i.putExtra("extraData2", item.detail);
				}
			}
		}

		// The result must be set before onBackPressed finishes the activity, or the caller would
		// get the default result.
		setResult(RESULT_OK, i);
		onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Holds a row's child views, stored with setTag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private final class ViewHolder {
		public View stateView;
		public TextView mainText;
		public TextView detailText;
		public ImageView checkmark;
		public RelativeLayout notifyLayout;
		public TextView notifyText;
	}

	/**
	 * The selected flag drives the checkmark and the row background, notifyCount above zero shows
	 * the badge, and color paints the state view.
	 */
	public final class CarItem {
        int id;
        String detail;
        String title;
        int color;
        boolean selected;
        int notifyCount;
        
        public CarItem(int id, String detail, String title, int color, boolean selected, int notifyCount) {
            this.id = id;
        	this.detail = detail;
        	this.title = title;
        	this.color = color;
        	this.selected = selected;
        	this.notifyCount = notifyCount;
        }
	}
	
	/**
	 * allCars is never replaced. visibleCars starts as the same list, each filter result replaces
	 * it, and every position-based method reads it.
	 */
	public final class CarListAdapter extends BaseAdapter implements Filterable {
		private List<CarItem> allCars;
		public List<CarItem> visibleCars;
		private Filter filter;

		  CarListAdapter(List<CarItem> cars) {
			 this.allCars = cars;
			 this.visibleCars = cars;
		  }

		  @Override
		public final int getCount() {
		    return visibleCars.size();
		  }
		  
		  @Override
		public final Object getItem(final int position) {
		    return visibleCars.get(position);
		  }

		  @Override
		public final long getItemId(final int position) {
		    // CarItem does not override equals, so indexOf matches by reference and returns the
		    // position unless the same object appears earlier.
		    return visibleCars.indexOf(getItem(position));
		  }

		  @Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
		    ViewHolder holder;
		    View row = convertView;

		    // A null convertView means there is no recycled row. Inflating with attachToRoot false
		    // lets ListView add the row itself.
		    if (row == null) {
		      LayoutInflater inflater = 
		    	 (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      row = inflater.inflate(R.layout.car_list_single_row, parent, false);

		      holder = new ViewHolder();
		      holder.stateView = row.findViewById(R.id.listapoj_stan);
		      holder.mainText = (TextView) row.findViewById(R.id.listapoj_main_txt);
		      holder.detailText = (TextView) row.findViewById(R.id.listapoj_detail_txt);
		      holder.checkmark = (ImageView) row.findViewById(R.id.listapoj_img_checkmark);
		      holder.notifyLayout=(RelativeLayout)row.findViewById(R.id.msgsNotifyLayout);
		      holder.notifyText=(TextView)holder.notifyLayout.findViewById(R.id.msgsNotify);
		      row.setTag(holder);
		    } else {
		      holder = (ViewHolder) row.getTag();
		    }

		    // Every property is set in both branches below because a recycled row still shows its
		    // previous item; a row reused from notifyCount 3 to 0 must hide the badge.
		    CarItem current = (CarItem)getItem(position);
		    holder.stateView.setBackgroundColor(current.color);
		    holder.mainText.setText(current.title);
		    holder.detailText.setText(current.detail);

		    holder.checkmark.setVisibility(current.selected ? View.VISIBLE : View.GONE);

		    if (current.notifyCount > 0 ) {
		    	holder.notifyText.setText(String.valueOf(current.notifyCount));
		    	holder.notifyLayout.setVisibility(View.VISIBLE);
		    } else {
		    	holder.notifyLayout.setVisibility(View.GONE);
		    }

		    // tło listy
		    if ( current.selected) {
		    	row.setBackgroundResource(R.color.listapoj_row_pressed);
		    } else {
		        row.setBackgroundResource(R.color.listapoj_row_normal);
		    }
		    
		    return row;
		}

		/* (non-Javadoc)
		 * @see android.widget.Filterable#getFilter()
		 */
		@Override
		public final Filter getFilter() {

			// One Filter is built and kept, so each keystroke's request replaces one still queued
			// on it and results are published in the order the queries were typed.
			if (filter == null) filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected final FilterResults performFiltering(final CharSequence constraint) {
					// Filter runs this off the UI thread. It only reads allCars and builds a new
					// list, leaving visibleCars untouched.
					FilterResults results = new FilterResults();
					if (constraint == null || constraint.length() == 0) {
						results.values = allCars;
						results.count = allCars.size();
					} else {
						// The match is a case-insensitive substring test on detail or title; "ab"
						// matches the title "CAB 1".
						String filterText = constraint.toString().toLowerCase();
						List<CarItem> matches = new ArrayList<CarItem>();
						for (CarItem p : allCars) {
							if ((p.detail.toLowerCase().contains(filterText)) || (p.title.toLowerCase().contains(filterText))) {
								matches.add(p);
							}
						}
						results.values = matches;
						results.count = matches.size();
					}
					return results;
				}

				@Override
				protected final void publishResults(final CharSequence constraint, final FilterResults results) {
					// Filter publishes on the UI thread, so swapping the list and notifying
					// together keeps getCount and getView consistent.
					visibleCars = (List<CarItem>) results.values;
					notifyDataSetChanged();
				}

			};
			return filter;
		}
	}

	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		
		@Override
		public final boolean onQueryTextChange(final String query) {
			// An empty query becomes null, so performFiltering's first branch restores the full
			// list.
			if (query.isEmpty()) {
				adapter.getFilter().filter(null);
			} else {
				adapter.getFilter().filter(query);
			}
			
			// Returning true marks the change as handled.
			return true;
		}
		
		@Override
		public final boolean onQueryTextSubmit(final String query) {
			// Returning false leaves submit to SearchView's default handling; filtering already
			// happened while typing.
			return false;
		}
	};

}
