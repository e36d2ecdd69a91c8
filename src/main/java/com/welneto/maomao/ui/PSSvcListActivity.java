/*
 * Shows one pet shop's services for one service type, both read from the launching intent, in a
 * fragment container. When the pet edit fragment reports a pet added, updated or deleted, each
 * callback reloads the PetShopOrderFragment found under its class-name tag, if attached. Each then
 * pops one back-stack entry.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Toast;

import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.model.PetShopVO;
import com.welneto.maomao.util.AppUtils;

public class PSSvcListActivity extends BaseAppCompatActivity implements PetEditFragment.PetEditListener {



    @Override
    public void onPetUpdated() {
        PetShopOrderFragment fragment = (PetShopOrderFragment) getSupportFragmentManager().findFragmentByTag(PetShopOrderFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.loadPets();
        }

        // The pop happens even when the order fragment was not found.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPetDeleted() {
        PetShopOrderFragment fragment = (PetShopOrderFragment) getSupportFragmentManager().findFragmentByTag(PetShopOrderFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.loadPets();
        }

        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPetAdded() {
        PetShopOrderFragment fragment = (PetShopOrderFragment) getSupportFragmentManager().findFragmentByTag(PetShopOrderFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.loadPets();
        }

        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ps_svc_list_detail);

        Toolbar mainToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // The shop is passed as a Serializable extra, and the service type id as a string extra.
        PetShopVO shop = (PetShopVO) getIntent().getSerializableExtra("com.welneto.maomao.extra_petshopvo");

        String typeId = getIntent().getStringExtra("com.welneto.maomao.extra_type_id");

        // A missing shop or an empty type id shows a toast and asks the activity to finish.
        if (shop == null || AppUtils.isEmpty(typeId)) {
            Toast.makeText(this, R.string.invalid_parameter, Toast.LENGTH_SHORT).show();
            finish();
        }

        // After a recreation the fragment manager has restored the fragment already
        if (savedInstanceState != null) {
            // The restored fragment is already in the container, so adding another would duplicate
            // it.
            return;
        }

        // Tagged with its class name in the transaction below.
        PetShopServiceFragment fragment = PetShopServiceFragment.newInstance(shop, typeId);

        getSupportFragmentManager().beginTransaction()
           .add(R.id.fragment_container, fragment, PetShopServiceFragment.class.getSimpleName())
           .commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

}
