/*
 * Checks AddressModel.isModified, which compares an address against an edited copy and returns
 * true only when none of the editable fields differ.
 */
package com.mivabex.tang.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivabex.tang.AppTestBase;

import org.junit.Test;

public class AddressModelTest extends AppTestBase {

    /**
     * isModified answers "nothing to save": AddAndEditAddressActivity closes when it is true and
     * saves when it is false.
     */
    @Test
    public void isModifiedIsTrueOnlyWhileNoEditableFieldChanged() {
        AddressModel old = new AddressModel("李四", "13900000043", "天目山路2号");
        old.setCode("33-3301-330106");
        old.setCity("浙江省 杭州市 西湖区");
        old.set_id(7);
        // copy() starts the edit with all fields equal, so each case below differs from old in
        // exactly one field.
        AddressModel edit = old.copy();
        edit.set_id(8); // not an editable field
        // A changed _id alone still counts as unchanged.
        assertTrue(old.isModified(edit));

        edit.setName("李四四");
        assertFalse(old.isModified(edit));
        // A fresh copy for each case, so the earlier name change does not carry over into the code
        // and default cases.
        edit = old.copy();
        edit.setCode("33-3301-330108");
        assertFalse(old.isModified(edit));
        edit = old.copy();
        edit.setDefault(true);
        assertFalse(old.isModified(edit));
    }
}
