/*
 * Immutable pair of an id and a name that can be sent inside Intents as a Parcelable, as the TCP
 * manager does with the contact methods it receives.
 */
package com.solletia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactMethod implements Parcelable {

    private final String id;
    private final String name;

    public ContactMethod(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<ContactMethod> CREATOR = new Creator<ContactMethod>() {
        @Override
        public ContactMethod createFromParcel(Parcel in) {
            // Reads back in the order writeToParcel writes, id then name; changing one order
            // without the other swaps the two fields.
            return new ContactMethod(in.readString(), in.readString());
        }

        @Override
        public ContactMethod[] newArray(int size) {
            return new ContactMethod[size];
        }
    };
}
