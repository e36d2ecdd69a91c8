/*
 * Shows the pet list of one user, taken from the launching intent's extra or else from the
 * application's current user. The list fragment is added only on first creation. As the
 * PetEditFragment listener, the activity pops the top back-stack entry after an add, update or
 * delete.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Toast;

import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.model.UserVO;

public class PetInfoActivity extends BaseAppCompatActivity implements PetEditFragment.PetEditListener {
    @Override
    public void onPetUpdated() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPetDeleted() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPetAdded() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        UserVO user = (UserVO) (getIntent().getSerializableExtra("com.welneto.maomao.extra_uservo"));
        // Falls back to the application's current user when the intent carries no user extra.
        if (user == null) {
            user = MaoMaoApplication.getInstance().getCurrentUser();
        }
        // With no user from either source, only a toast is shown and the fragment container stays
        // empty.
        if (user == null) {
            Toast.makeText(this, R.string.data_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // After a recreation the fragment manager has restored the fragment already
        if (savedInstanceState != null) {
            return;
        }

        UserPetListFragment fragment = UserPetListFragment.newInstance(user);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, UserPetListFragment.class.getSimpleName()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu, though nothing is inflated into it here.
        return true;
    }
}
