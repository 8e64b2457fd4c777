package com.talradex.worldsecure.logic.remediation;

/**
 * One step the user can take to pass a failed security assessment.
 */
public class RemediationInstruction {
    private final String title;
    private final String description;

    public RemediationInstruction(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
