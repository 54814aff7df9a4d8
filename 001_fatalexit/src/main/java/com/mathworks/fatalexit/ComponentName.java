package com.mathworks.fatalexit;

/**
 * Names of important components of the FatalExitFrame Dialog.
 *
 */
public enum ComponentName
{
    /**
     * Each constant's toString() is used as a Swing component name, so renaming one renames that
     * component.
     */
    FATAL_EXIT_FRAME,
    END_NOW_BUTTON,
    DETAILS_BUTTON,
    SEND_BUTTON,
    ATTEMPT_TO_CONTINUE,
    DETAILS_TEXT_AREA,
    PROMPT_EMAIL_ADDRESS,
    REPRO_STEPS,
    NEVER_SEND_CHECKBOX,
    EMAIL_ADDRESS_TEXT_FIELD,
    REPRO_STEPS_TEXT_AREA,
    SEND_EMAIL_CANCEL,
    SEND_EMAIL_OK;
}
