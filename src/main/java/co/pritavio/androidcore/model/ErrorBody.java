package co.pritavio.androidcore.model;

/**
 * The body of an API error answer.
 */
public class ErrorBody {

  public String code;
  public String detail;
}
