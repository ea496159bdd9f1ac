/*
 * Sends the device's information, as XML built for the enrollment's alternate id, to the
 * management server and records on the Enrollment whether the server accepted it. updateDeviceInfo
 * always stores the XML it sent and persists the enrollment, so a failed attempt leaves
 * isNeedToUpdateInfo true.
 */
package device.enrollment;

import android.content.Context;

import app.enrollment.Enrollment;
import app.exception.NetworkException;
import app.net.DeviceInfoBuilder;
import app.net.Request;
import app.net.Response;

import logging.Logger;

import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class DeviceInfoUpdater {

    public static class DeviceInfoUpdateRequest implements Request {

        @SerializedName("DeviceInfo")
        public String deviceInfo = "";

        @SerializedName("Token")
        public byte[] token = null;

        @Override
        public String getUrl() {
            return "/management/UpdateDeviceInfoXml";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<DeviceInfoUpdateRequest>>() {
            }.getType();
        }

    }

    public static class DeviceInfoUpdateResponse implements Request {

        @SerializedName("Updated")
        public boolean updated;

        @Override
        public String getUrl() {
            return "/management/UpdateDeviceInfoXml";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<DeviceInfoUpdateResponse>>() {
            }.getType();
        }

    }

    /**
     * Returns true only when the server replied with Updated set. If building the XML or sending
     * throws, the method exits before the flag or stored XML change.
     */
    public static boolean updateDeviceInfo(final Context context, Enrollment enrollment, int enrollmentTimeout, byte[] token) throws NetworkException {

        Response<DeviceInfoUpdateRequest> deviceInfoUpdateRequest = new Response<>();
        deviceInfoUpdateRequest.message = new DeviceInfoUpdateRequest();
        deviceInfoUpdateRequest.message.token = token;

        deviceInfoUpdateRequest.message.deviceInfo = DeviceInfoBuilder.buildXml(context, enrollment.getAltId());

        Response<DeviceInfoUpdateResponse> response = new Response<>();
        response.message = new DeviceInfoUpdateResponse();
        response = deviceInfoUpdateRequest.send(context, enrollment.getAnchorUrl(),
                response, enrollmentTimeout);
        // A missing reply and a reply with Updated false both set the flag to true; they differ
        // only in the logged text.
        if (response != null && response.message != null) {
            if (response.message.updated) {
                enrollment.setNeedToUpdateInfo(false);
            } else {
                enrollment.setNeedToUpdateInfo(true);
                Logger.log("Update device info failed in server");
            }
        } else {
            enrollment.setNeedToUpdateInfo(true);
            Logger.log("Update device info failed");
        }
        // The XML is stored whatever the outcome, and update(context) persists it together with
        // the flag.
        enrollment.setDeviceInfoXml(deviceInfoUpdateRequest.message.deviceInfo);
        enrollment.update(context);
        return !enrollment.isNeedToUpdateInfo();
    }


}
