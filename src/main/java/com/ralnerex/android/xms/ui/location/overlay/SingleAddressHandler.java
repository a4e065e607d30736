/*
 * Stores an address lookup result in a SingleItemOverlay and shows it in its bubble. Only message
 * 1 supplies a value, read under "ADDRESS"; any other code leaves an empty string.
 */
package com.ralnerex.android.xms.ui.location.overlay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class SingleAddressHandler extends Handler 
{
    final SingleItemOverlay owner;

    SingleAddressHandler(SingleItemOverlay owner)
    {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void handleMessage(Message msg) 
    {
        switch (msg.what) 
        {
        case 1:
            Bundle bundle = msg.getData();
            owner.address = bundle.getString("ADDRESS");
            break;
        default:
            owner.address = "";
        }       
        owner.addressView.setText(owner.address);
    }   

}
