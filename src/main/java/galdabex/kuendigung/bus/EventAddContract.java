/*
 * Event that carries a Contract together with the isUpdate flag, both public and set by the
 * constructor.
 */
package galdabex.kuendigung.bus;

import galdabex.kuendigung.object.Contract;

public class EventAddContract {

    public Contract contract;
    public Boolean isUpdate;

    public EventAddContract(Contract contract, Boolean isUpdate) {
        this.contract = contract;
        this.isUpdate = isUpdate;
    }
}
