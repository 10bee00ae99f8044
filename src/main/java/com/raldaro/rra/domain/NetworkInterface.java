/*
 * Immutable value holding one network interface's device name, address, netmask, gateway and MAC,
 * each set once by the constructor and only read back afterwards.
 */
package com.raldaro.rra.domain;

/**
 * Settings of one network interface as read from the interfaces file.
 */
public class NetworkInterface {
  private final String device;
  private final String address;
  private final String netmask;
  private final String gateway;
  private final String mac;

  /**
   * Stores the five strings exactly as given, with no checks or parsing, so null or empty values
   * pass straight through.
   */
  public NetworkInterface(String device, String address, String netmask, String gateway, String mac) {
    this.device = device;
    this.address = address;
    this.netmask = netmask;
    this.gateway = gateway;
    this.mac = mac;
  }

  public String getDevice() {
    return device;
  }

  public String getAddress() {
    return address;
  }

  public String getNetmask() {
    return netmask;
  }

  public String getGateway() {
    return gateway;
  }

  public String getMac() {
    return mac;
  }
}
