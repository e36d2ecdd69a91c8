/*
 * Shows one pet's details read-only. newInstance stores the pet in the arguments bundle under
 * "pet_vo", onCreate reads it back into the pet field, and onCreateView fills each text view from
 * that field, so onCreate must have set pet before the view is built.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.model.PetVO;
import com.welneto.maomao.util.DateUtils;

import java.util.Arrays;
import java.util.List;

public class PetDetailFragment extends BaseFragment {

	private PetVO pet;

	public static PetDetailFragment newInstance(PetVO pet) {
		PetDetailFragment frag = new PetDetailFragment();

		Bundle args = new Bundle();
		args.putSerializable("pet_vo", pet);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_pet_detail, container, false);
		TextView v;
		v = view.findViewById(R.id.txtview_pet_type);
		v.setText(pet.getType().getDesc());
		v = view.findViewById(R.id.txtview_pet_breed);
		v.setText(pet.getBreed().getDesc());
		v = view.findViewById(R.id.txtview_pet_size);
		List<String> petSizeCategory = Arrays.asList(getResources().getStringArray(R.array.pet_size_category));
		// The modulo wraps the numeric size into the category array; with three entries, size 4
		// shows entry 1.
		v.setText(petSizeCategory.get(pet.getSize() % petSizeCategory.size()));
		v = view.findViewById(R.id.txtview_pet_nick_name);
		v.setText(pet.getNickname());
		v = view.findViewById(R.id.txtview_pet_weight);
		v.setText(String.valueOf(pet.getWeight()));
		v = view.findViewById(R.id.txtview_pet_adopted_dt);
		// The stored date is parsed by DateUtils and formatted again with the pattern yyyy-MM-dd;
		// the birthday below goes through the same two steps.
		v.setText(DateUtils.formatDate(DateUtils.parseDate(pet.getAdoptedDate()), "yyyy-MM-dd"));
		v = view.findViewById(R.id.txtview_pet_birthday);
		v.setText(DateUtils.formatDate(DateUtils.parseDate(pet.getBirthday()), "yyyy-MM-dd"));
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			pet = (PetVO) getArguments().getSerializable("pet_vo");
		} else {
			// Without arguments there is no pet to show, so a short error toast appears and the
			// back stack is popped at once to leave this screen.
			Toast.makeText(activity, R.string.data_error, Toast.LENGTH_SHORT).show();
			activity.getFragmentManager().popBackStackImmediate();
		}
	}
}
