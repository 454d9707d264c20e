package com.client.smarthomeassistant.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.controls.Control;
import android.service.controls.ControlsProviderService;
import android.service.controls.DeviceTypes;
import android.service.controls.actions.BooleanAction;
import android.service.controls.actions.ControlAction;
import android.service.controls.templates.ControlButton;
import android.service.controls.templates.ToggleTemplate;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.ui.main.About;

import io.reactivex.Flowable;
import io.reactivex.processors.ReplayProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import org.reactivestreams.FlowAdapters;

/**
 * Device controls provider that exposes the type 1 and type 2 entries of MainActivity.Device_List
 * as system controls.
 */
public class SmartHA_Device_Control extends ControlsProviderService {
    /**
     * Replays every emitted control to late subscribers. Replaced on each createPublisherFor call,
     * and performControlAction emits on the current one.
     */
    private ReplayProcessor updatePublisher;
    PendingIntent pi;

    /**
     * Adds a stateless control for each item whose Type matches: 2 becomes device type 13, 1
     * becomes 21, and other types are skipped.
     */
    private void Add_Button_Type(List results, PendingIntent pi, int Type){
        if (MainActivity.Device_List == null) // Check here if no setting saved.
            return;
        for (int x = 0; x < MainActivity.Device_List.size(); x++){
            MainActivity.Items_List mItem = MainActivity.Device_List.get(x);
            if (Type == MainActivity.TYPE_LIGHT &&  mItem.Type == MainActivity.TYPE_LIGHT) {
                results.add(new Control.StatelessBuilder(mItem.Entity.entityId, pi)
                        // Required: The name of the control
                        .setTitle(mItem.FriendlyName)
                        // Required: Usually the room where the control lives, must be less than 64 characters in length
                        .setSubtitle("")
                        .setStructure(MainActivity.HA_Get_Place())
                        // Device type 13: light
                        .setDeviceType(DeviceTypes.TYPE_LIGHT)
                        // Required: A unique identifier for each device used to send actions to the application
                        .setControlId(mItem.Entity.entityId)
                        .build());
            }
            else if (Type == MainActivity.TYPE_SWITCH &&  mItem.Type == MainActivity.TYPE_SWITCH) {
                    results.add(new Control.StatelessBuilder(mItem.Entity.entityId, pi)
                            // Required: The name of the control
                            .setTitle(mItem.FriendlyName)
                            // Required: Usually the room where the control lives, must be less than 64 characters in length
                            .setSubtitle("")
                            .setStructure(MainActivity.HA_Get_Place())
                            // Device type 21: switch
                            .setDeviceType(DeviceTypes.TYPE_SWITCH)
                            // Required: A unique identifier for each device used to send actions to the application
                            .setControlId(mItem.Entity.entityId)
                            .build());
            }
        }
    }
    @Override
    public Flow.Publisher<Control> createPublisherForAllAvailable() {
        MainActivity.Show_Debug("Control Devices", "Creating controls.. ");

        Intent appIntent = new Intent();
        pi= PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        List results = new ArrayList();
        // Lights, type 2, are listed before switches, type 1.
        Add_Button_Type(results, pi, MainActivity.TYPE_LIGHT);
        Add_Button_Type(results, pi, MainActivity.TYPE_SWITCH);
        // fromIterable completes after the last control, which tells the system the listing is
        // finished.
        Flowable<Control> publisher =  Flowable.fromIterable(results);

        // Converts a Reactive Streams Publisher to a Flow Publisher
        return FlowAdapters.toFlowPublisher(publisher);
    }

    /**
     * Emits a stateful control only for device ids contained in the list. The publisher is never
     * completed, so later updates from performControlAction still reach the system.
     */
    @Override
    public Flow.Publisher<Control> createPublisherFor(List list) {
        MainActivity.Show_Debug("Control Devices", "Action not all..... ");

        // Tapping a control opens the About screen
        Intent appIntent = new Intent(getBaseContext(), About.class);
        // Request code 0 with a different intent than the listing's; FLAG_CANCEL_CURRENT replaces
        // any matching earlier PendingIntent.
        pi= PendingIntent.getActivity(getBaseContext(), 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // We want to create a control for every device in the list:
        updatePublisher = ReplayProcessor.create();
        if (MainActivity.Device_List == null) // Check here if no setting saved.
            return FlowAdapters.toFlowPublisher(updatePublisher);
        for (int x = 0; x < MainActivity.Device_List.size(); x++){
            MainActivity.Items_List mItem = MainActivity.Device_List.get(x);
            if (list.contains(mItem.Entity.entityId)) {
                MainActivity.Show_Debug("Control Devices", "Setting control mode... [" + mItem.Entity.entityId + "]");
                // Device type 21 (switch) for type 1, otherwise 13 (light)
                int Button_Type = mItem.Type == MainActivity.TYPE_SWITCH ? DeviceTypes.TYPE_SWITCH : DeviceTypes.TYPE_LIGHT;
                // Uses Entity state to display status button; "OFF" means off.
                boolean onLevel = mItem.Entity.state.toUpperCase().equals("OFF") ? false: true;
                // Any state other than "off", in any case, renders as on; for example
                // "unavailable" shows the button on.
                Control result = new Control.StatefulBuilder(mItem.Entity.entityId, pi)
                        .setTitle(mItem.FriendlyName)
                        .setSubtitle("")
                        .setStructure(MainActivity.HA_Get_Place())
                        .setDeviceType(Button_Type)
                        .setControlId(mItem.Entity.entityId)
                        .setStatus(Control.STATUS_OK)
                        .setStatusText(mItem.Entity.state)
                        .setControlTemplate(
                                new ToggleTemplate(mItem.Entity.entityId, new ControlButton(onLevel , mItem.Entity.entityId))
                        )
                        .build();
                updatePublisher.onNext(result);
            }
        }
        return FlowAdapters.toFlowPublisher(updatePublisher);
    }

    /**
     * The consumer gets RESPONSE_OK before the command is sent; the server's reply is not awaited.
     * Non-boolean actions are not answered.
     */
    @Override
    public void performControlAction(String controlId, ControlAction action, Consumer consumer) {
        // Only boolean actions (on / off) are handled. The consumer is told the result
        // of the action with one of the ControlAction.RESPONSE_ constants.
        if (action instanceof BooleanAction) {
            consumer.accept(ControlAction.RESPONSE_OK);

            // get the new on/off state value
            boolean newState = ((BooleanAction) action).getNewState();
            // Publish the updated control and send the requested state to the service
            for (int x = 0; x < MainActivity.Device_List.size(); x++){
                MainActivity.Items_List mItem = MainActivity.Device_List.get(x);
                if (controlId.equals(mItem.Entity.entityId)) {
                    int Button_Type = mItem.Type == MainActivity.TYPE_SWITCH ? DeviceTypes.TYPE_SWITCH : DeviceTypes.TYPE_LIGHT;
                    // The button shows the requested state, while the status text keeps the last
                    // known entity state.
                    Control result = new Control.StatefulBuilder(mItem.Entity.entityId, pi)
                            .setTitle(mItem.FriendlyName)
                            .setSubtitle("")
                            .setStructure(MainActivity.HA_Get_Place())
                            .setDeviceType(Button_Type)
                            .setControlId(mItem.Entity.entityId)
                            .setStatus(Control.STATUS_OK)
                            .setStatusText(mItem.Entity.state)
                            .setControlTemplate(
                                    new ToggleTemplate(
                                            mItem.Entity.entityId,
                                            new ControlButton(newState, mItem.Entity.entityId)
                                    )
                            )
                            .build();
                    updatePublisher.onNext(result);
                    // Sends the requested state, so an entity already in it stays so.
                    MainActivity.mService.Trogle_Button(mItem.Entity.getFriendlyDomainName(), newState ? "turn_on" : "turn_off", mItem.Entity.entityId);
                }
            }
        }
    }
}
