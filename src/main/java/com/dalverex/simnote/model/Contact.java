package com.dalverex.simnote.model;

/**
 * The no-argument constructor leaves id at 0 and every string null. The setters are then expected
 * to fill them.
 */
public class Contact {
    private long id;
    private String name;
    private String phone;
    private String email;
    private String address;

    public Contact() {

    }

    public Contact(long pId, String pName, String pPhone, String pEmail, String pAddress) {
        this.id = pId;
        this.name = pName;
        this.phone = pPhone;
        this.email = pEmail;
        this.address = pAddress;
    }

    public String getPhone() {
        return phone;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public String getEmail() {
        return email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getId() {
        return id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
