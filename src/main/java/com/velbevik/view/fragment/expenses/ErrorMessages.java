package com.velbevik.view.fragment.expenses;

/**
 * Results of the expense form.
 */
final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * Host of the expense form, told to reload once an expense was saved.
     */
    interface Callback {
        void refreshExpenses();
    }
}
