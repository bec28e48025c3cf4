/*
 * Mutable holder of a user name and a password, both starting as empty strings. The setters store
 * whatever they are given, null included, without any check.
 */
package com.valtarex.lib.util;

/**
 * Holds a user name and a password.
 */
public class UsernamePassword {

  private String username = "";
  private String password = "";

  public void setUsernamePassword( String username, String password) {
    this.username = username;
    this.password = password;
  }

  public void setUsername( String username) {
    this.username = username;
  }

  public void setPassword( String password) {
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
