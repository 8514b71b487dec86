/*
 * Gson model that holds the list found under the "emergency_numbers" key, which stays null when
 * the key is absent.
 */
package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EmergencyNumbers {
    private static final String TAG = EmergencyNumbers.class.getSimpleName();

    @SerializedName("emergency_numbers")
    private List<EmergencyNumber> emergencyNumbers;

    public List<EmergencyNumber> getEmergencyNumbers() {
        return emergencyNumbers;
    }

    public void setEmergencyNumbers(List<EmergencyNumber> emergencyNumbers) {
        this.emergencyNumbers = emergencyNumbers;
    }
}
