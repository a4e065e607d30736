/*
 * Receives the result of an address lookup on the looper it was created on and stores it in the
 * pin overlay. Message 1 carries the address under "ADDRESS"; every other code clears it. The text
 * is then shown in the bubble.
 */
package com.ralnerex.android.xms.ui.location.overlay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class AddressHandler extends Handler 
{
    final MyLocationPinOverlay owner;

    AddressHandler(MyLocationPinOverlay owner)
    {
        super();
        this.owner = owner;      
    }   
    
    @Override
    public final void handleMessage(Message msg) 
    {
        switch (msg.what) 
        {
        case 0:
        	owner.address = "";
        	break;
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
