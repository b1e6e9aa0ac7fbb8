/*
 * Runnable that holds a MainActivity, an int, a String and two more ints given at construction,
 * and passes them all to a static MainActivity method when run.
 */
package org.ixribex.mobile;

public final class MainActivity$$ExternalSyntheticLambda57 implements Runnable {
    public final MainActivity f$0;
    public final int f$1;
    public final String f$2;
    public final int f$3;
    public final int f$4;

    public MainActivity$$ExternalSyntheticLambda57(MainActivity mainActivity, int first, String text, int second, int third) {
        this.f$0 = mainActivity;
        this.f$1 = first;
        this.f$2 = text;
        this.f$3 = second;
        this.f$4 = third;
    }

    @Override
    public final void run() {
        // Arguments keep constructor order: first, text, second, third.
        MainActivity.$r8$lambda$_1a3PEvxexpPUyzU3sjwOrVsM_o(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
