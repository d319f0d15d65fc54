// Stand-in for the TV-provider sign-in library's com.adobe.adobepass.accessenabler.models.Mvpd (the sign-in service
// is not part of this build): one TV provider the user can sign in with. It travels between screens as text.
package com.adobe.adobepass.accessenabler.models;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Mvpd implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;
  private final String displayName;

  public Mvpd(String id, String displayName) {
    this.id = id;
    this.displayName = displayName;
  }

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  /** The provider as text (Base64 of its serialized form). */
  public String serialize() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(this);
    out.close();
    return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
  }

  /** The provider from the text that serialize() made. */
  public static Mvpd deserialze(String serialized) throws IOException, ClassNotFoundException {
    if (serialized == null) {
      throw new IOException("Nothing to read");
    }
    byte[] data;
    try {
      data = Base64.decode(serialized, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      throw new IOException("Not a serialized provider");
    }
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
    try {
      Object o = in.readObject();
      if (!(o instanceof Mvpd)) {
        throw new ClassNotFoundException("Not a provider: " + (o == null ? "null" : o.getClass().getName()));
      }
      return (Mvpd) o;
    } finally {
      in.close();
    }
  }

  @Override
  public String toString() {
    return id + " (" + displayName + ")";
  }
}
