/*
 * Plain bean of a driver's names, contact details, picture and rating, filled through setters.
 * Being Serializable, it can travel whole in an Intent extra.
 */
package com.jalviren.customer.Models;

import java.io.Serializable;

/**
 * A trip's driver, passed to the profile screen as an extra.
 */
public class Driver implements Serializable {

    /**
     * All six values are strings, the rating included, so any number formatting or parsing is left
     * to whoever reads them.
     */
    private String fname, lname, mobile, email, img, rating;

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }
}
