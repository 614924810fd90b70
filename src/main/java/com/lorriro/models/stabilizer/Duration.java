/*
 * Mutable value object holding a text label, a numeric hour, an hour identifier and a time string.
 * The time string is set only by the four-argument constructor, since it has no setter.
 */
package com.lorriro.models.stabilizer;

public class Duration
{
    String text;
    double hour;
    String hourId;
    String timeString;

    public Duration(String text, double hour, String hourId)
    {
        this.text = text;
        this.hour = hour;
        this.hourId = hourId;
        // The three-argument form stores an empty time string rather than null.
        this.timeString = "";
    }
    public Duration(String text, double hour, String hourId,String timeString)
    {
        this.text = text;
        this.hour = hour;
        this.hourId = hourId;
        this.timeString = timeString;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public double getHour() {
        return hour;
    }

    public void setHour(double hour) {
        this.hour = hour;
    }

    public String getHourId() {
        return hourId;
    }

    public void setHourId(String hourId) {
        this.hourId = hourId;
    }

    public String getTimeString() {
        return timeString;
    }
}
