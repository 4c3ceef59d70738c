/*
 * Validators report pass or fail from execute, and give a failure reason through getMessage.
 */
package com.lorlanix.restore.ngbackup.validation;

public interface Rule {

    public boolean execute(String inputValue);

    public boolean execute(String[] inputValue);

    public String getMessage();

}
