/*
 * Package-private class with no members and no behavior.
 */
package com.dalverex.simnote.dialogs;

class DialogStub {
}
