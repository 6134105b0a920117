/*
 * Holds the fields of one notification message taken from a string-to-string map: sender details,
 * an address, dispatch and form ids, a message type, an urgency, an auto-open value and a user
 * message. The constructor copies each value by its exact, case-sensitive key. Every value stays a
 * string, including the ids and the auto-open flag, so any parsing is left to the caller. A key
 * missing from the map leaves its field null, and the getters and setters only read and replace
 * these values.
 */
package com.sydadex.fastfield.fieldmodels;

import java.util.Map;

public class Notification {
    /**
     * Each field name is the same as the map key it is read from.
     */
    private String State;
    private String SenderLastName;
    private String ReferenceId;
    private String FormId;
    private String SenderFirstName;
    private String EntityId;
    private String Zip;
    private String MessageType;
    private String DispatchId;
    private String DispatchRecipientId;
    private String SenderPhone;
    private String AddressLine1;
    private String AddressLine2;
    private String City;
    private String UserMessage;
    private String SenderEmail;
    /**
     * Urgency is held as the string from the map; this class gives it no meaning.
     */
    private String MessageUrgency;
    private String AutoOpen;
    /**
     * UserName is read from its own key, separate from the sender name fields.
     */
    private String UserName;

    /**
     * A null map makes the first get throw a NullPointerException, so the caller must pass a map.
     * Keys the constructor does not read are ignored.
     */
    public Notification(Map<String, String> notificationData) {
        State = notificationData.get("State");
        SenderLastName = notificationData.get("SenderLastName");
        ReferenceId = notificationData.get("ReferenceId");
        FormId = notificationData.get("FormId");
        SenderFirstName = notificationData.get("SenderFirstName");
        EntityId = notificationData.get("EntityId");
        Zip = notificationData.get("Zip");
        MessageType = notificationData.get("MessageType");
        // DispatchId and DispatchRecipientId are separate keys and are kept as text; nothing here
        // checks that they are numeric.
        DispatchId = notificationData.get("DispatchId");
        DispatchRecipientId = notificationData.get("DispatchRecipientId");
        SenderPhone = notificationData.get("SenderPhone");
        AddressLine1 = notificationData.get("AddressLine1");
        AddressLine2 = notificationData.get("AddressLine2");
        City = notificationData.get("City");
        UserMessage = notificationData.get("UserMessage");
        SenderEmail = notificationData.get("SenderEmail");
        MessageUrgency = notificationData.get("MessageUrgency");
        // AutoOpen is stored as the raw string and is not converted to a boolean.
        AutoOpen = notificationData.get("AutoOpen");
        UserName = notificationData.get("UserName");

    }

    public String getState() {
        return this.State;
    }

    /**
     * Each setter replaces a single value and leaves the rest of the notification unchanged.
     */
    public void setState(String state) {
        this.State = state;
    }

    public String getSenderLastName() {
        return this.SenderLastName;
    }

    public void setSenderLastName(String senderLastName) {
        this.SenderLastName = senderLastName;
    }

    public String getReferenceId() {
        return this.ReferenceId;
    }

    public void setReferenceId(String referenceId) {
        this.ReferenceId = referenceId;
    }

    public String getFormId() {
        return this.FormId;
    }

    public void setFormId(String formId) {
        this.FormId = formId;
    }

    public String getSenderFirstName() {
        return this.SenderFirstName;
    }

    public void setSenderFirstName(String senderFirstName) {
        this.SenderFirstName = senderFirstName;
    }

    public String getEntityId() {
        return this.EntityId;
    }

    public void setEntityId(String entityId) {
        this.EntityId = entityId;
    }

    public String getZip() {
        return this.Zip;
    }

    public void setZip(String zip) {
        this.Zip = zip;
    }

    public String getMessageType() {
        return this.MessageType;
    }

    public void setMessageType(String messageType) {
        this.MessageType = messageType;
    }

    public String getDispatchId() {
        return this.DispatchId;
    }

    public void setDispatchId(String dispatchId) {
        this.DispatchId = dispatchId;
    }

    public String getSenderPhone() {
        return this.SenderPhone;
    }

    public void setSenderPhone(String senderPhone) {
        this.SenderPhone = senderPhone;
    }

    public String getAddressLine1() {
        return this.AddressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.AddressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return this.AddressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.AddressLine2 = addressLine2;
    }

    public String getCity() {
        return this.City;
    }

    public void setCity(String city) {
        this.City = city;
    }

    public String getUserMessage() {
        return this.UserMessage;
    }

    public void setUserMessage(String userMessage) {
        this.UserMessage = userMessage;
    }

    public String getSenderEmail() {
        return this.SenderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.SenderEmail = senderEmail;
    }

    public String getMessageUrgency() {
        return this.MessageUrgency;
    }

    public void setMessageUrgency(String messageUrgency) {
        this.MessageUrgency = messageUrgency;
    }

    public String getAutoOpen() {
        return this.AutoOpen;
    }

    public void setAutoOpen(String autoOpen) {
        this.AutoOpen = autoOpen;
    }

    public String getUserName() {
        return this.UserName;
    }

    public void setUserName(String userName) {
        this.UserName = userName;
    }

    public String getDispatchRecipientId() {
        return DispatchRecipientId;
    }

    public void setDispatchRecipientId(String dispatchRecipientId) {
        DispatchRecipientId = dispatchRecipientId;
    }
}
