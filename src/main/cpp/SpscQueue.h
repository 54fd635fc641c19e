#pragma once

#include <array>
#include <atomic>
#include <cstddef>

/**
 * Lock-free queue of fixed capacity for exactly one producer thread and one consumer thread.
 * The audio thread uses it to hand callback events to the callback thread without locking or
 * allocating. One slot stays free, so at most Capacity - 1 items are stored.
 */
template <typename T, size_t Capacity>
class SpscQueue {
public:
    /** Add an item (producer thread only). @return False if the queue is full. */
    bool push(const T& item) {
        const size_t tail = tail_.load(std::memory_order_relaxed);
        const size_t next = (tail + 1) % Capacity;
        if (next == head_.load(std::memory_order_acquire))
            return false;
        items_[tail] = item;
        tail_.store(next, std::memory_order_release);
        return true;
    }

    /** Take the oldest item (consumer thread only). @return False if the queue is empty. */
    bool pop(T& item) {
        const size_t head = head_.load(std::memory_order_relaxed);
        if (head == tail_.load(std::memory_order_acquire))
            return false;
        item = items_[head];
        head_.store((head + 1) % Capacity, std::memory_order_release);
        return true;
    }

private:
    std::array<T, Capacity> items_{};
    std::atomic<size_t> head_{0};
    std::atomic<size_t> tail_{0};
};
