package com.galrivia.emojidom.activities;

import android.support.v7.app.AppCompatActivity;

import com.galrivia.emojidom.models.structs.PacksDataStruct;

import java.util.ArrayList;
import java.util.List;

public class ActivityPurchase extends AppCompatActivity {

    public void purchaseNoads() {
    }

    public List<Pack> getPacks() {
        return new ArrayList<>();
    }

    public void onPackClick(Pack pack) {
    }

    public static class RefreshUiRequestEvent {
    }

    public static class Pack {
        private final PacksDataStruct.PackStruct mPack;
        private final String mIconPath;
        private boolean mDummy;

        public Pack(PacksDataStruct.PackStruct pack, String iconPath) {
            mPack = pack;
            mIconPath = iconPath;
        }

        public void setDummy(boolean dummy) {
            mDummy = dummy;
        }

        public boolean isDummy() {
            return mDummy;
        }

        public String getPackIconPath() {
            return mIconPath;
        }

        public int getPackID() {
            return mPack.packID;
        }

        public boolean isNew() {
            return mPack.isNew;
        }

        public String getPackName() {
            return mPack.name;
        }
    }
}
