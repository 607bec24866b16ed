/*
 * Shows a menu of account entries and sends each tap to its destination. initUI binds one shared
 * click listener to five views. The listener switches on the view id and calls a handler that
 * either swaps a new fragment into personal_container under its own tag or, for the electronic
 * gift entry, starts BookStoreCouponActivity.
 */
package com.dangdang.ReaderHD.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.activity.BookStoreCouponActivity;

public class BookPersonalMyDangDangFragment extends BookPersonalActivity.BasePersonalFragment {
    private View mMyOrder;
    private View mMyFavorites;
    private View mMyGiftCard;
    private View mMyGiftElec;
    private View mMyAddressList;

    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hd_book_personal_mydangdang, container, false);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        setTitle(R.string.personal_mydd);
        mMyOrder = view.findViewById(R.id.personal_my_order);
        mMyGiftCard = view.findViewById(R.id.personal_my_giftcard);
        mMyGiftElec = view.findViewById(R.id.personal_my_giftelec);
        mMyFavorites = view.findViewById(R.id.personal_my_favorite);
        mMyAddressList = view.findViewById(R.id.personal_my_favoriteAddr);
        mMyOrder.setOnClickListener(bspMyDangDangOcl);
        mMyFavorites.setOnClickListener(bspMyDangDangOcl);
        mMyGiftCard.setOnClickListener(bspMyDangDangOcl);
        mMyGiftElec.setOnClickListener(bspMyDangDangOcl);
        mMyAddressList.setOnClickListener(bspMyDangDangOcl);
    }
    
    protected void handleClickForAddrList() {
        // The address list fragment is built with its DEFAULT entry type before it replaces this
        // one in personal_container.
        BookPersonalAddressListFragment f = new BookPersonalAddressListFragment(BookPersonalAddressListFragment.EntryType.DEFAULT);
        replaceFragment(f, R.id.personal_container, "PersonalAddressList");
    }
    
    protected void handleClickForGiftElec() {
        // The coupon screen is started through the host activity with request code 11 and extra
        // entryge_key set to 0, so the result goes to the activity's onActivityResult rather than
        // to this fragment.
        Intent intent = new Intent(getActivity(), BookStoreCouponActivity.class);
        intent.putExtra("entryge_key", 0);
        getActivity().startActivityForResult(intent, 11);
    }

    protected void handleClickForGiftCard() {
        // Each replacement passes a distinct tag, which lets that fragment be found by its tag
        // afterwards.
        BookPersonalGiftCardFragment f = new BookPersonalGiftCardFragment();
        replaceFragment(f, R.id.personal_container, "PersonalGiftCard");
    }

    protected void handleClickForOrder() {
        BookPersonalOrderListFragment f = new BookPersonalOrderListFragment();
        replaceFragment(f, R.id.personal_container, "PersonalOrderList");
    }
    
    protected void handleClickForFavorites() {
        BookPersonalFavoriteFragment f = new BookPersonalFavoriteFragment();
        replaceFragment(f, R.id.personal_container, "PersonalFavorite");
    }

    /**
     * This fragment changes no activity-level views, so there is nothing to restore on destroy.
     */
    @Override
    public void onDestroyImpl() {
    }

    /**
     * One listener serves all five entries and ignores ids not in the switch, so a new entry needs
     * both a binding in initUI and a case here.
     */
    final View.OnClickListener bspMyDangDangOcl = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.personal_my_order:
                handleClickForOrder();
                break;
            case R.id.personal_my_giftcard:
                handleClickForGiftCard();
                break;
            case R.id.personal_my_giftelec:
                handleClickForGiftElec();
                break;
            case R.id.personal_my_favorite:
                handleClickForFavorites();
                break;
            case R.id.personal_my_favoriteAddr:
                handleClickForAddrList();
                break;

            default:
                break;
            }
        }
    };
}
