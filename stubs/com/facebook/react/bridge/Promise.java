// Stand-in for React Native's Promise: the host's side of a JavaScript promise.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
