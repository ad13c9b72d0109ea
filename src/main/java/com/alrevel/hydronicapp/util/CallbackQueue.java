package com.alrevel.hydronicapp.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Runs GATT operations one at a time on a single worker thread. A semaphore permit lets the worker
 * take one item. It then retries that item until poll() ends the tries or they run out. Log here
 * is android.util.Log, because the explicit import wins over this package's own Log, so these
 * messages ignore its LOG flag.
 */
public class CallbackQueue {

    // queue "switch" statement options
    public static final String SERVICE_QUEUE_TYPE = "Service Type";
    public static final String CHARACTERISTIC_QUEUE_TYPE = "Characteristic Type";
    public static final String WRITE_CHARACTERISTIC_QUEUE_TYPE = "Write Characteristic Type";
    public static final String NOTIFICATION_CHARACTERISTIC_QUEUE_TYPE = "Notification Characteristic Type";

    private static final int TIMEOUT_TIME = 1000;
    private static int NUMBER_OF_TRIES = 3;
    private static final String TAG = "GATT_WATCH";

    /**
     * Starts with one permit, so the first pass runs without a poll(). Semaphore releases are not
     * capped at one, and every extra release lets the worker take one more item.
     */
    private final Semaphore mSemaphore = new Semaphore(1);
    private Queue<GattItem> mQueue = new ConcurrentLinkedQueue<>();
    private boolean mRunning = false;
    /**
     * Read and written only while holding mQueue, together with the queue's contents.
     */
    private boolean mIsEmpty = false;
    /**
     * True while an item is in progress and its tries go on. Only the one that clears it releases
     * the item's permit, so each item gives back exactly one.
     */
    private boolean mIsRepeating = false;

    private QueueRunnable mQueueRunnable;
    /**
     * The current worker. A worker that finds another thread here has been replaced and ends.
     */
    private volatile Thread mQueueThread;
    private final Object mRepeatingLock = new Object();


    /**
     * If the worker last found the queue empty, it is waiting on the semaphore, and a released
     * permit lets it take this item.
     */
    public void add(GattItem<?> gattItem) {

        synchronized (mQueue) {
            mQueue.add(gattItem);
            Log.i(TAG, "Added Queue Item.");
            if (mIsEmpty) {
                Log.i(TAG, "Queue was empty. Polling!");
                mIsEmpty = false;
                mSemaphore.release();
            }
        }
    }

    /**
     * Pending items are cleared, then the permit is released so a waiting worker wakes, sees
     * mRunning false and leaves its loop.
     */
    public void stopQueue() {
        Log.i(TAG, "STOPPING QUEUE!!");
        mQueue.clear();
        // if the queue is waiting, get it running
        mRunning = false;
        mSemaphore.release();
    }

    /**
     * Clearing the flag stops the current item's retry loop at its next check. The released permit
     * is then taken for the next item. With no item in progress, as for a late completion, it does
     * nothing.
     */
    public void poll() {

        Log.i(TAG, "Releasing Semaphore");

        // next call, we want to let go and poll next item in queue
        synchronized (mRepeatingLock) {
            if (!mIsRepeating) {
                return;
            }
            mIsRepeating = false;
        }
        // now release semaphore to move to next item in queue
        mSemaphore.release();
    }

    /**
     * Each call starts a new worker thread. mRunning is set before start() so the loop condition
     * holds on the first check.
     */
    public void startQueue() {

        Log.i(TAG, "STARTING QUEUE!!");
        mQueueRunnable = new QueueRunnable();
        mQueueThread = new Thread(mQueueRunnable);
        mRunning = true;
        mQueueThread.start();
    }

    /**
     * Also ends the tries of the item in progress, through poll().
     */
    public void clearQueue() {
        mQueue.clear();
        poll();
    }

    /**
     * Drops only the pending items of the given gatt; other devices' items stay queued.
     */
    public void clearQueue(BluetoothGatt gatt) {
        for (GattItem item : mQueue) {
            if (item.getGatt() == gatt) {
                mQueue.remove(item);
            }
        }
    }

    /**
     * Inner class, so instances are made through a queue, e.g. queue.new GattItem<>(type, item,
     * gatt). The type string picks the operation and the cast applied to the payload.
     */
    public class GattItem<E> {

        private String mGattItemType;
        private E mGattItem;
        private BluetoothGatt mGatt;

        public GattItem(String gattItemType, E gattItem, BluetoothGatt gatt) {
            mGattItemType = gattItemType;
            mGattItem = gattItem;
            mGatt = gatt;
        }

        public String getGattItemType() {
            return mGattItemType;
        }

        public E getGattItem() {
            return mGattItem;
        }

        public BluetoothGatt getGatt() {
            return mGatt;
        }
    }

    private class QueueRunnable implements Runnable {

        @Override
        public void run() {
            while (mRunning && mQueueThread == Thread.currentThread()) {
                try {
                    Log.i(TAG, "Blocking");
                    // Blocks until add(), poll(), stopQueue() or an item's last try releases a
                    // permit.
                    mSemaphore.acquire();
                    Log.i(TAG, "Acquired semaphore");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Rechecked after waking, since stopQueue() releases a permit only to end this
                // loop, and startQueue() may have replaced this worker meanwhile.
                if (mRunning && mQueueThread == Thread.currentThread()) {
                    // Taken in one step, so that a queue emptied meanwhile by clearQueue() or
                    // stopQueue() is handled as an empty queue.
                    GattItem gattItem = mQueue.poll();
                    if (gattItem != null) {
                        Log.i(TAG, "Getting Queue Item");
                        String type = gattItem.getGattItemType();
                        // reset this flag to true
                        synchronized (mRepeatingLock) {
                            // A poll() before this line finds no item in progress and does
                            // nothing. One arriving after it stops these tries.
                            mIsRepeating = true;
                        }
                        // Matched with String.equals. For any other type nothing runs and no
                        // permit is released.
                        switch (type) {
                            case SERVICE_QUEUE_TYPE:
                                Log.i(TAG, "Discovering Services");

                                BluetoothGatt serviceGatt = gattItem.getGatt();
                                // With a null gatt nothing runs and nothing releases the
                                // semaphore. The worker then waits for the next poll() or
                                // stopQueue().
                                if (serviceGatt != null) {
                                    for (int i = 0; i < NUMBER_OF_TRIES; i++) {


                                        Log.i(TAG, "SERVICE DISCOVER TRY: " + i);
                                        synchronized (mRepeatingLock) {
                                            if (!mIsRepeating) {
                                                Log.i(TAG, "STOPPING SERVICE DISCOVER TRIES");
                                                break;
                                            }
                                        }

                                        serviceGatt.discoverServices();

                                        try {
                                            Thread.sleep(TIMEOUT_TIME);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // The last try ends the item through poll(), which releases
                                        // its permit unless a completion already did. Worst case
                                        // an item holds the queue 3 × 1000 ms = 3 s.
                                        if ((i + 1) == NUMBER_OF_TRIES) {
                                            poll();
                                        }
                                    }
                                }

                                break;

                            case CHARACTERISTIC_QUEUE_TYPE:

                                // The payload must be a BluetoothGattCharacteristic, or this cast
                                // throws on the worker thread.
                                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) gattItem.getGattItem();
                                Log.i(TAG, "Reading Characteristic: " + characteristic.getUuid());

                                BluetoothGatt readCharGatt = gattItem.getGatt();
                                if (readCharGatt != null) {
                                    for (int i = 0; i < NUMBER_OF_TRIES; i++) {

                                        Log.i(TAG, "CHAR READ TRY: " + i);

                                        synchronized (mRepeatingLock) {
                                            if (!mIsRepeating) {
                                                Log.i(TAG, "STOPPING CHAR READ TRIES");
                                                break;
                                            }
                                        }

                                        readCharGatt.readCharacteristic(characteristic);

                                        try {
                                            Thread.sleep(TIMEOUT_TIME);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        if ((i + 1) == NUMBER_OF_TRIES) {
                                            poll();
                                        }
                                    }
                                }

                                break;

                            case WRITE_CHARACTERISTIC_QUEUE_TYPE:

                                BluetoothGattCharacteristic writeCharacteristic = (BluetoothGattCharacteristic) gattItem.getGattItem();
                                Log.i(TAG, "Writing to Characteristic: " + writeCharacteristic.getUuid());

                                BluetoothGatt writeCharGatt = gattItem.getGatt();
                                if (writeCharGatt != null) {
                                    for (int i = 0; i < NUMBER_OF_TRIES; i++) {


                                        Log.i(TAG, "CHAR WRITE TRY: " + i);

                                        synchronized (mRepeatingLock) {
                                            if (!mIsRepeating) {
                                                Log.i(TAG, "STOPPING CHAR WRITE TRIES");
                                                break;
                                            }
                                        }

                                        writeCharGatt.writeCharacteristic(writeCharacteristic);

                                        try {
                                            Thread.sleep(TIMEOUT_TIME);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        if ((i + 1) == NUMBER_OF_TRIES) {
                                            poll();
                                        }
                                    }
                                }

                                break;

                            case NOTIFICATION_CHARACTERISTIC_QUEUE_TYPE:

                                // The payload must be a BluetoothGattDescriptor here.
                                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) gattItem.getGattItem();
                                Log.i(TAG, "Starting descriptor.");

                                BluetoothGatt notificationGatt = gattItem.getGatt();
                                if (notificationGatt != null) {
                                    for (int i = 0; i < NUMBER_OF_TRIES; i++) {

                                        Log.i(TAG, "NOTIFICATION START TRY: " + i);

                                        synchronized (mRepeatingLock) {
                                            if (!mIsRepeating) {
                                                Log.i(TAG, "STOPPING NOTIFICATION START TRIES");
                                                break;
                                            }
                                        }

                                        notificationGatt.writeDescriptor(descriptor);

                                        try {
                                            Thread.sleep(TIMEOUT_TIME);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        if ((i + 1) == NUMBER_OF_TRIES) {
                                            poll();
                                        }
                                    }
                                }

                                break;
                        }
                    } else {
                        Log.i(TAG, "Queue empty");
                        // The worker goes back to waiting on the semaphore. The next add() sees
                        // this flag and releases a permit to wake it; an item added since the
                        // poll() above is taken at once.
                        synchronized (mQueue) {
                            mIsEmpty = mQueue.isEmpty();
                            if (!mIsEmpty) {
                                mSemaphore.release();
                            }
                        }
                    }
                } else if (mQueueThread != Thread.currentThread()) {
                    // Replaced by startQueue(): the permit taken here belongs to the new worker.
                    mSemaphore.release();
                }
            }
        }
    }
}
