/*
 * API answer carrying a list of users, as read by Gson.
 */
package co.pritavio.androidcore.model.user;

import java.util.List;

public class UserResponse {

  public List<User> users;
}
