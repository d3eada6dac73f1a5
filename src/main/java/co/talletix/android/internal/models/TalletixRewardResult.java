/*
 * Parses the server's answer to a redeem request into a title, a message, a success flag and a
 * retry hint, and can be written to and rebuilt from a Parcel. Only the title, the message and the
 * success flag go through the parcel, so a rebuilt instance reports shouldTryAgain as false.
 * setRequestSuccessful and setUserMessage let callers overwrite the parsed values.
 */
package co.talletix.android.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data model to hold information about a reward result from the talletix server.
 *
 * It holds whether the reward was redeemed, the message and title for the user,
 * and whether a new reward should be requested.
 */

public class TalletixRewardResult implements Parcelable{
    private boolean _requestSuccessful;
    private String _userMessage;
    private String _userTitle;
    private boolean _requestNewReward = false;

    /**
     * Malformed JSON throws JSONException; absent keys give "" for the texts and false for
     * RewardRedeemed.
     */
    public TalletixRewardResult(String jsonDataString) throws JSONException {
        JSONObject resultJson = new JSONObject(jsonDataString);

        _userTitle = resultJson.optString("RewardRedeemUserTitle");
        _userMessage = resultJson.optString("RewardRedeemUserMessage");
        _requestSuccessful = resultJson.optBoolean("RewardRedeemed");
        // The Action object is optional: without it, or without RequestNewReward inside it, no
        // retry is asked for.
        JSONObject actions = resultJson.optJSONObject("Action");
        if (actions != null)
        {
            _requestNewReward = actions.optBoolean("RequestNewReward", false);
        }
    }

    /**
     * Reads in the same order that writeToParcel writes: title, message, then the flag as 1 or 0.
     */
    public TalletixRewardResult(Parcel p) {
        _userTitle = p.readString();
        _userMessage = p.readString();
        _requestSuccessful = p.readInt() == 1;
    }

    public boolean isRequestSuccessful(){
        return _requestSuccessful;
    }

    public void setRequestSuccessful(boolean successfulRequest){
        _requestSuccessful = successfulRequest;
    }

    public String getUserMessage(){
        return _userMessage;
    }

    public String getUserTitle(){
        return _userTitle;
    }

    /**
     * True only when the parsed JSON had RequestNewReward set to true inside Action.
     */
    public boolean shouldTryAgain(){
        return _requestNewReward;
    }

    public void setUserMessage(String userMessage){
        _userMessage = userMessage;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Goes through the getters, so values changed by the setters are the ones written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getUserTitle());
        dest.writeString(getUserMessage());
        dest.writeInt(isRequestSuccessful()?1:0);
    }
    public static final Parcelable.Creator<TalletixRewardResult> CREATOR = new Parcelable.Creator<TalletixRewardResult>() {
        public TalletixRewardResult createFromParcel(Parcel p) {
            return new TalletixRewardResult(p);
        }

        public TalletixRewardResult[] newArray(int size){
            return new TalletixRewardResult[size];

        }

    };
}
