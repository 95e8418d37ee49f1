package lct.vdispatch.appBase.models;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A way to pay: cash has no data, a card holds its "object_ID".
 */
public class PaymentMethodInfo implements Serializable {
    public String description;
    public HashMap<String, Object> data;
}
