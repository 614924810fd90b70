/*
 * Holds one scan result's uuid, rssi, uuid hash, ttl and appearance, stamps the wall-clock time
 * when it is created or refreshed, and orders results by signal strength.
 */
package com.lorriro.ui.fan.adapters;

public class ScanInfo implements Comparable<ScanInfo>
{
  private static final long TIME_SCANINFO_VALID = 1000*10;
  
  // Time is saved to know when the advertisement information was received
  public long timeStamp;

  public String uuid;
  public int rssi;
  public int uuidHash;
  public int ttl;
  public Appearance appearance;
  
  // Constructor
  public ScanInfo(String uuid, int rssi, int uuidHash, int ttl)
  {
    this.uuid = uuid;
    this.rssi = rssi;
    this.uuidHash = uuidHash;
    this.ttl = ttl;
    updated();
  } // ScanInfo

  public void updated()
  {
    timeStamp = System.currentTimeMillis();
  }
  
  @Override
  public int compareTo(ScanInfo another)
  {
    // Higher rssi sorts first: -40 against -70 returns -1, so -40 comes ahead.
    if( this.rssi > another.rssi)
      return -1;
    else if( this.rssi < another.rssi )
      return 1;

    return 0;
  }
  
  public Appearance getAppearance()
{
	return appearance;
}

public void setAppearance(Appearance appearance)
{
	this.appearance = appearance;
}

/**
 * Valid for under 10 seconds after the last updated() call.
 */
public boolean isInfoValid()
  {
    long timeInMS = System.currentTimeMillis();
    return timeInMS - timeStamp < TIME_SCANINFO_VALID;
  }
}
